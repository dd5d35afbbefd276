package zero.assemble.flow.manager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Create flow id.
 * 
 * 
 * 
 */
public class FlowIdCreator {
    public static final FlowIdCreator instance = new FlowIdCreator();

    public final static String PREFIX_ID = "id";

    /**
     * An ID is "id", then two lowercase hex digits, then at least one character of any kind;
     * match() requires the whole string to fit.
     */
    private static final String ID_REGEXP = PREFIX_ID + "[a-f0-9]{2}.+";

    private static final Pattern pattern = Pattern.compile(ID_REGEXP);

    /**
     * 匹配ID符号需按以下规定: <br/>
     * ID由前缀'id'+2位用于排序的数字16进制表示+由随机数生成的UUID
     * 
     * @param String
     *            id 被匹配的字符串
     * @return boolean 是否符合规定
     */
    public static boolean match(String id) {
        return pattern.matcher(id).matches();
    }

    /**
     * 从url中获取流程ID.
     * 
     * @param requestPath
     *            request path
     * @return flowId
     */
    public static String retrieveFlowId(String requestPath) {
        String flowId = null;
        // The ID must sit between slashes and contains no slash, so "/f/id00ab/x/" yields
        // "id00ab". Returns null when nothing matches.
        Matcher m = Pattern.compile("/" + PREFIX_ID + "[a-f0-9]{2}[^/]+/").matcher(requestPath);
        if (m.find()) {
            // 因获取的字符串含有"/"符号，需截取有效值
            String tmpFlowId = m.group();
            flowId = tmpFlowId.substring(1, tmpFlowId.length() - 1);
        }

        return flowId;
    }

    private AtomicInteger counter = new AtomicInteger();

    private FlowIdCreator() {
    }

    private String getFlowId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 获取含有字符串序号的ID.<br/>
     * ID由前缀'id'+2位用于排序的数字16进制表示+由随机数生成的UUID,如：<br/>
     * id00f8d08b-ca81-454f-8c76-876529f05d20<br/>
     * id010f1d0b-ca91-45cf-8f76-876529f05d2e <br/>
     * 此id按字符串排序与发号顺序相同，即先生成的ID比后生成的小
     */
    public String getSequencialFlowId() {
        // The counter gives 0..254, and single hex digits are padded, so 10 becomes "a" and then
        // "0a".
        String prefix = Integer.toHexString(generateSequencialPrefix());
        if (prefix.length() == 1) {
            prefix = "0" + prefix;
        }
        return PREFIX_ID + prefix + getFlowId();
    }

    /**
     * 生成序号前缀，循环使用.
     */
    private synchronized Integer generateSequencialPrefix() {
        // After 254 the counter resets, so prefixes cycle "00".."fe". String order follows issue
        // order only within one cycle.
        counter.compareAndSet(255, 0);
        return counter.getAndIncrement();
    }
}
