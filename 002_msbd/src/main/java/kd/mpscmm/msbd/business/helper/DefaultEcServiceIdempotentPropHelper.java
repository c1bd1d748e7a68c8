/*
 * Builds idempotency settings for a service call from the calling class name and its argument. The
 * key is the Base64-encoded SHA-256 digest of the class name, a "#" and the argument's fastjson
 * text, so equal names with equally serialized arguments give the same key. The time overload
 * appends "#" and the time, making otherwise equal calls distinct. Both overloads set the same
 * lifetime, database route and quick-return policy.
 */
package kd.mpscmm.msbd.business.helper;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * 获取幂等性配置类
 */
public class DefaultEcServiceIdempotentPropHelper {

    public static IdempotentProperties generate(String className, Object para) {
        String keyStr =  className+"#" + JSON.toJSONString(para);

        IdempotentProperties idemProp = new IdempotentProperties();
        idemProp.setIdempotentKey(encode(keyStr));
        // 40 * 60 * 1000 ms is 2,400,000 ms, so the key lives for 40 minutes.
        idemProp.setAlivedTime(40 * 60 * 1000L);
        idemProp.setDbRoute(new DBRoute("scm"));

        // 重复调用时迅速返回，不阻塞
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idemProp;
    }

    public static IdempotentProperties generate(String className, Object para, long time) {
        String keyStr =  className+"#" + JSON.toJSONString(para)+"#" + time;

        IdempotentProperties idemProp = new IdempotentProperties();
        idemProp.setIdempotentKey(encode(keyStr));
        idemProp.setAlivedTime(40 * 60 * 1000L);
        idemProp.setDbRoute(new DBRoute("scm"));

        // 重复调用时迅速返回，不阻塞
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idemProp;
    }



    /**
     * 通过SHA256算法计算哈希值,并将Hash值编码为Base64字符串
     *
     * @param message
     * @return
     * @see Base64
     */
    private static String encode(String message) {
        try {
            // The 32-byte SHA-256 digest encodes to a 44-character Base64 string, keeping the key
            // length fixed whatever the argument size.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            final byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (final NoSuchAlgorithmException e1) {
            // The wrapping exception's message includes the full unhashed input string.
            throw new RuntimeException(
                    String.format("IM-SHA256Base64Util:[%s] args:[%s]", e1.getMessage(), message),
                    e1);
        }
    }
}
