/* Stand-in for the AI vision app (ai.cvp): OcrService. Recognises the text an image carries: the stand-in reads
   images that are text (UTF-8; plain base64 or a data: url) and answers {"errorCode": "0", "data": {"combined_result": <text>}}; any other
   image is not recognised (errorCode "1"). */
package kd.ai.cvp.mservice;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

public class OcrService {

    public String distinguishOcrImage(String appKey, String serviceCode, String imageBase64) {
        JSONObject result = new JSONObject();
        String text = null;
        try {
            String b64 = imageBase64 == null ? "" : imageBase64.trim();
            b64 = b64.startsWith("data:") && b64.contains("base64,") ? b64.substring(b64.indexOf("base64,") + 7) : b64;
            byte[] bytes = Base64.getDecoder().decode(b64);
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            if (text.chars().anyMatch(c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
                text = null;
            }
        } catch (IllegalArgumentException | CharacterCodingException e) {
            text = null;
        }
        if (text == null || text.trim().isEmpty()) {
            result.put("errorCode", "1");
            result.put("message", "No text recognised in the image.");
            return result.toJSONString();
        }
        result.put("errorCode", "0");
        JSONObject data = new JSONObject();
        data.put("combined_result", text.trim());
        result.put("data", data);
        return result.toJSONString();
    }
}
