package zero.ide.services;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils
{
    private static String defaultHashFunction = "MD5";
    
    public static String getHash(String data) throws NoSuchAlgorithmException
    {
        return getHash(data, defaultHashFunction);
    }
    
    public static String getHash(String data, String hashFunction) throws NoSuchAlgorithmException
    {
        MessageDigest mdigest = MessageDigest.getInstance(hashFunction);
        
        // Calculate the hash
        byte[] bytes = data.getBytes();
        mdigest.update(bytes, 0, bytes.length);
        
        // Convert the hash to a BigInteger which will allow us to print the hash value.
        BigInteger bi = new BigInteger(1,mdigest.digest());
        // Leading zero bytes are dropped. A digest starting 0x0a gives hex starting "a", so the
        // result can be shorter than 32 characters.
        String hashValue = bi.toString(16);
        
        return hashValue;
    }
}
