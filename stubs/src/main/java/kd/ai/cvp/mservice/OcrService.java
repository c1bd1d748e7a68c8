/* Stand-in for the AI vision app (ai.cvp): OcrService. Recognises the text an image carries: the stand-in reads
   images that are text (UTF-8) and answers {"errorCode": "0", "data": {"combined_result": <text>}}; any other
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
            byte[] bytes = Base64.getDecoder().decode(imageBase64 == null ? "" : imageBase64.trim());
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
