/*
 * Wraps a native mutex whose address is held as a long handle. The constructor gets it from
 * ThreadUtil.createMutex, lock, unlock and trylock pass it to the matching native calls, and
 * finalize frees it. Each call is traced on entry and exit when tracing is enabled. The object
 * keeps no record of whether it is locked, so pairing lock with unlock is left to the caller.
 */
package zero.management.nativ.process.linuxutil;

import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;

public class Mutex {

   private static TraceComponent tc = Tr.register(Mutex.class,null,null);
   /**
    * Zero means no native mutex is held; finalize checks it so the mutex is not freed twice.
    */
   private long mutexHandle = 0;
   
   public Mutex(){
      if(tc.isEntryEnabled()) Tr.entry(tc, "Mutex() : Creating new mutex object.");
      
      // The returned handle is not checked; a zero result would leave lock and unlock passing zero
      // to the native calls and finalize with nothing to free.
      mutexHandle = ThreadUtil.createMutex();
      
      if(tc.isEntryEnabled()) Tr.exit(tc, "Mutex() : Done creating new mutex object.");
   }
   
   public void lock(){ 
      if(tc.isEntryEnabled()) Tr.entry(tc, "lock() : Trying to lock mutex.");
      if(tc.isDebugEnabled()) {
          // The handle is printed in hex, e.g. a handle of 4096 appears as 0x1000.
          Tr.debug(tc, "lock() : Locking mutex at native address: 0x"+Long.toHexString(mutexHandle));
      }
      
      ThreadUtil.mutexLock(mutexHandle);
      
      if(tc.isEntryEnabled()) Tr.exit(tc, "lock() : Locked mutex.");
   }
   
   public void unlock(){
      if(tc.isEntryEnabled()) Tr.entry(tc, "unlock() : Unlocking mutex.");
      if(tc.isDebugEnabled()){
          Tr.debug(tc, "unlock() : Unlocking mutex at native address: 0x"+Long.toHexString(mutexHandle));
      }
      
      ThreadUtil.mutexUnlock(mutexHandle);
      
      if(tc.isEntryEnabled()) Tr.exit(tc, "unlock() : Unlocked mutex.");
   }
   
   public boolean trylock(){
       boolean isLocked = false;
       int retCode = 0;
       if(tc.isEntryEnabled()) Tr.entry(tc, "trylock() : Testing to see if we can lock the mutex and locking if we can.");
       if(tc.isDebugEnabled()){
           Tr.debug(tc, "trylock() : Trying to lock mutex at native address: 0x"+Long.toHexString(mutexHandle));
       }
       
       retCode = ThreadUtil.mutexTrylock(mutexHandle);
       
       // A native result of zero means the lock was taken; any other value gives false.
       if(retCode == 0){
           isLocked = true;
       }
       else{
           isLocked = false;
       }
       
       if(tc.isDebugEnabled()){
           Tr.debug(tc, "trylock() : Lock obtained? "+isLocked);
       }
       
       if(tc.isEntryEnabled()) Tr.exit(tc, "trylock() : Done with test/lock.");
       
       return isLocked;
   }
   
   /**
    * Finalises the object
    * 
    * @throws Throwable
    */
   protected void finalize() throws Throwable {
       // The handle is set to zero after freeing, so a second finalize call does not free it
       // again.
       if(mutexHandle != 0){
           ThreadUtil.freeMutex(mutexHandle);
           mutexHandle = 0l;
       }
       
       // Runs after the native free so that the superclass cleanup happens last.
       super.finalize();
   }

   
}
