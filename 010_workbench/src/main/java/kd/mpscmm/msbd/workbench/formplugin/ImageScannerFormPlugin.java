/*
 * Turns uploaded pictures into recognition results when the confirm operation succeeds. Each
 * attachment's file is read from the temp file cache, Base64-encoded as a data URI and sent to an
 * OCR service. Any OCR text that comes back without an error is passed to a GPT prompt service.
 * Each picture yields one IdentifyResultInfo carrying its URL, OCR text, GPT text, error text and
 * a success flag, and the list goes back to the parent view. A progress mask is shown per picture.
 * Business exceptions pass through unchanged, while any other failure is logged and wrapped in a
 * generic message.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;

/**
 * 影像识别插件
 */
public class ImageScannerFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ImageScannerFormPlugin.class);

    /**
     * Prepended by getImgBase64 to every encoded image, so the OCR service always receives a PNG
     * data URI.
     */
    public static final String BASE64PREFIX = "data:image/png;base64,";

    public static final String ID = "id";
    /**
     * 确定按钮
     */
    public static final String CONFIRM = "confirm";
    /**
     * 图片上传
     */
    public static final String ATTACHMENTPANELAP = "attachmentpanelap";

    /**
     * Key in each attachment-panel entry holding the address that the temp file cache is read by.
     */
    public static final String URL = "url";
    /**
     * Resource project name used for every ResManager string lookup in this class.
     */
    public static final String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";
    /**
     * GPT提示词ID
     */
    public static final long PROMPT_ID = 1924707637841124352L;
    /**
     * Only delegates to the base class; no controls get listeners here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Identification runs only when the operation result is successful and the operate key is the
     * confirm button's.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            if (operationResult.isSuccess()) {
                String operateKey = afterDoOperationEventArgs.getOperateKey();
                if (CONFIRM.equals(operateKey)) {
                    confirmIdentifyBills();
                }
            }
        } catch (KDBizException e) {
            // Business exceptions are rethrown as they are so their own localized text reaches the
            // user; only other exceptions are logged and reworded below.
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("出现未知异常，请与管理员联系，异常信息：{0}。",
                    "MpscmmCommonMsg_0",MPSCMM_MSBD_WORKBENCH, e.getMessage()));
        }
    }

    /**
     * 确定按钮
     */
    private void confirmIdentifyBills() {
        // Must run before identifyImages, which divides 100 by the attachment count; with no
        // attachments that division would throw and surface only as the generic unknown-error
        // message.
        checkAttachment();

        List<IdentifyResultInfo> identifyResultInfos = identifyImages();
        // 返回识别结果到父页面
        this.getView().returnDataToParent(identifyResultInfos);
    }

    /**
     * 影像识别
     * @return 识别结果
     */
    private List<IdentifyResultInfo> identifyImages() {
        AttachmentPanel picturePanel = this.getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentDataList = picturePanel.getAttachmentData();
        List<IdentifyResultInfo> resultInfos = new ArrayList<>();
        int rate = 0;
        // Integer division: 3 pictures give 33, so the mask shows 0, 33 and 66 before each picture
        // and then 100 at the end. With more than 100 pictures the step is 0.
        int upRate = 100 / attachmentDataList.size();
        try {
            for (int i = 0; i < attachmentDataList.size(); i++) {
                // Shown before the picture is processed, so the rate is the share already done and
                // the index is 1-based.
                this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("正在识别第{0}张图片...", "ImageScannerFormPlugin_12", MPSCMM_MSBD_WORKBENCH, i + 1)), rate);
                Map<String, Object> attachmentData = attachmentDataList.get(i);

                // Results keep the attachment order, with one entry per picture even when it
                // fails.
                resultInfos.add(identifyImage((String) attachmentData.get(URL)));
                rate += upRate;
            }
            this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("识别完成。", "ImageScannerFormPlugin_15", MPSCMM_MSBD_WORKBENCH)), 100);
        } finally {
            // In finally so the loading mask is cleared even when reading a file or calling a
            // service throws.
            this.getView().hideLoading();
        }
        return resultInfos;
    }

    /**
     * 识别图片
     * @param imageUrl 图片URL
     * @return 识别结果信息
     */
    private IdentifyResultInfo identifyImage(String imageUrl) {
        // Each ResultInfo error text is an empty string, not null, when nothing went wrong.
        ResultInfo originResult = this.getOcrResult(imageUrl);
        String ocrResult = originResult.getIdentifyResult();
        String errorMsg = originResult.getErrorMsg();
        String gptResult = null;

        // GPT is called only for usable OCR text. If OCR returned a blank response with no error,
        // GPT is skipped, and the picture is reported as failed with a blank error message.
        if (StringUtils.isBlank(errorMsg) && StringUtils.isNotBlank(ocrResult)) {
            // OCR无错误信息，且能识别到信息，调用gpt处理
            ResultInfo gptResultInfo = getGptResult(ocrResult);
            gptResult = gptResultInfo.getIdentifyResult();
            // 返回gpt结果错误信息
            errorMsg = gptResultInfo.getErrorMsg();
        }

        // A GPT result with an error, such as an empty JSON array, still counts as failed,
        // although its text is returned.
        if (StringUtils.isBlank(errorMsg) && StringUtils.isNotBlank(gptResult)) {
            // 返回成功
            return new IdentifyResultInfo(imageUrl, ocrResult, gptResult, errorMsg, true);
        }

        // 返回失败
        return new IdentifyResultInfo(imageUrl, ocrResult, gptResult, errorMsg, false);
    }


    /**
     * 获取gpt识别结果
     * @param ocrResult ocr识别结果
     * @return gpt识别结果信息
     */
    private ResultInfo getGptResult(String ocrResult) {
        String gptResult = null;
        StringBuilder errorBuilder = new StringBuilder();
        // 调用gpt服务
        Map<String, Object> result = invokeGptService(ocrResult);
        // A null or empty service response falls through to the blank check below and yields the
        // empty-content message.
        if (result != null && !result.isEmpty()) {
            // A missing status is treated as failure.
            boolean status = result.get("status") != null && (boolean) result.get("status");
            if (!status) {
                // 返回错误信息
                errorBuilder.append(ResManager.loadKDString("调用gpt服务失败，错误信息：{0}",
                        "ImageScannerFormPlugin_2", MPSCMM_MSBD_WORKBENCH, result.get("errMsg")));
                return new ResultInfo(null, errorBuilder.toString());
            }

            // Markdown code-fence markers are stripped, so "```json[{...}]```" becomes "[{...}]"
            // before parsing.
            gptResult = (String) ((Map<?, ?>) result.get("data")).get("llmValue");
            gptResult = gptResult == null ? null : gptResult.replace("```json", "").replace("```","");
        }

        if (StringUtils.isBlank(gptResult)) {
            // 返回提示信息
            errorBuilder.append(ResManager.loadKDString("gpt返回内容为空，请检查gpt提示配置。",
                    "ImageScannerFormPlugin_8", MPSCMM_MSBD_WORKBENCH));
            return new ResultInfo(gptResult, errorBuilder.toString());
        }

        // Starts empty so the single-object fallback below has an array to add to.
        JSONArray jsonArray = new JSONArray();
        try {
            // 尝试解析成json
            jsonArray = JSON.parseArray(gptResult);
        } catch (Exception e) {
            // gpt返回可能是单个json
            try {
                // Reached when the text is a single JSON object rather than an array; it is
                // wrapped as a one-element array.
                JSONObject jsonObject = JSON.parseObject(gptResult);
                jsonArray.add(jsonObject);
            } catch (Exception ex) {
                logger.error("gpt返回json解析错误", ex);
                // 返回提示信息
                errorBuilder.append(ResManager.loadKDString("gpt返回信息有误，请检查图片内容和gpt提示配置。",
                        "ImageScannerFormPlugin_9", MPSCMM_MSBD_WORKBENCH));
                return new ResultInfo(gptResult, errorBuilder.toString());
            }
        }

        // An empty array only adds a message; the raw text is still returned with it.
        if (jsonArray != null && jsonArray.isEmpty()) {
            // 返回提示信息，
            errorBuilder.append(ResManager.loadKDString("gpt未识别到收货单信息，请检查图片内容是否为收货单。",
                    "ImageScannerFormPlugin_10", "mpscmm-msbd-workbench"));
        }
        return new ResultInfo(gptResult, errorBuilder.toString());
    }

    /**
     * 调用gpt服务，返回识别结果
     * @param ocrResult ocr识别结果
     * @return gpt识别结果
     */
    private Map<String, Object> invokeGptService(String ocrResult) {
        // No prompt variables are supplied; only the prompt id and the OCR text are sent.
        Map<String, String> varMap = new HashMap<>(0);
        // Synchronous call; the response is expected to be a map with status, errMsg and
        // data.llmValue entries, as read by getGptResult.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("ai", "gai",
                "GaiPromptService", "syncCall", new Object[] {PROMPT_ID, ocrResult, varMap});
    }

    /**
     * 调用ocr服务，返回识别结果
     * @param imageUrl 图片URL
     * @return ocr识别结果和失败信息
     */
    private ResultInfo getOcrResult(String imageUrl) {
        String imgBase64 = getImgBase64(imageUrl);

        // Failures in reading the image throw from getImgBase64 before any OCR call is made.
        String result = invokeOcrService(imgBase64);
        String ocrResult = null;
        StringBuilder errorBuilder = new StringBuilder();
        // A blank response leaves both the result and the error empty.
        if (StringUtils.isNotBlank(result)) {
            Map<?, ?> resultMap = JSON.parseObject(result, Map.class);
            // 验证是否识别成功
            if (resultMap.get("errorCode") != null && !"0".equals(resultMap.get("errorCode").toString())) {
                // Error text is taken from message, then description, then error_desc, and is left
                // empty if none is present.
                String errorInfo = "";
                if (resultMap.get("message") != null) {
                    errorInfo = resultMap.get("message").toString();
                } else if (resultMap.get("description") != null) {
                    errorInfo = resultMap.get("description").toString();
                } else if (resultMap.get("error_desc") != null) {
                    errorInfo = resultMap.get("error_desc").toString();
                }
                errorBuilder.append(ResManager.loadKDString("图片识别失败，失败信息：{0}",
                        "ImageScannerFormPlugin_3", MPSCMM_MSBD_WORKBENCH, errorInfo));
            } else {
                // 识别成功，从map中获取data中的信息
                ocrResult = (String)((Map<?, ?>)resultMap.get("data")).get("combined_result");

                // An empty recognition is reported as an error so that GPT is not called.
                if (StringUtils.isBlank(ocrResult)) {
                    errorBuilder.append(ResManager.loadKDString("图片识别结果为空，换个图片试试。",
                            "ImageScannerFormPlugin_17", MPSCMM_MSBD_WORKBENCH));
                } else {
                    // Removes every comma from the OCR text, so "1,200" becomes "1200" before it
                    // is sent to GPT.
                    ocrResult = ocrResult.replace(",", "");
                }
            }
        }
        return new ResultInfo(ocrResult, errorBuilder.toString());
    }

    /**
     * 调用ocr服务，返回结果
     * @param imgBase64 图片base64编码内容
     * @return ocr服务返回结果
     */
    private String invokeOcrService(String imgBase64) {
        // Passes two fixed string codes and the data-URI image; the reply is JSON text parsed by
        // getOcrResult.
        return (String)DispatchServiceHelper.invokeBizService("ai", "cvp",
                "OcrService", "distinguishOcrImage", new Object[] {"msbd_ocr_createbill", "OPM-GeneralSpotting", imgBase64});
    }

    /**
     * 通过url获取图片base64编码内容
     * @param imageUrl 图片URL
     * @return 图片base64编码内容
     */
    private String getImgBase64(String imageUrl){
        // The attachment URL is used directly as the temp file cache key; try-with-resources
        // closes both streams.
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = tempFileCache.getInputStream(imageUrl);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            // Read the input stream and write to the output stream
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Copies in 1 KB chunks until read reports end of stream with -1.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            // Convert the byte array to base64 string
            byte[] imageBytes = bos.toByteArray();
            return BASE64PREFIX + Base64.getEncoder().encodeToString(imageBytes);
        } catch (Exception e) {
            // Any failure, including a missing cached file, becomes a business exception, which
            // afterDoOperation rethrows unchanged.
            logger.error("获取图片失败", e);
            throw new KDBizException(ResManager.loadKDString("获取图片失败，请重新上传后重试。", "ImageScannerFormPlugin_11", "mpscmm-msbd-workbench"));
        }
    }

    /**
     * 校验是否上传了附件
     */
    private void checkAttachment() {
        AttachmentPanel picturePanel = this.getControl(ATTACHMENTPANELAP);
        List<Map<String, Object>> attachmentData = picturePanel.getAttachmentData();
        // A null list and an empty list are both rejected.
        boolean pictureEmpty = attachmentData == null || attachmentData.isEmpty();
        if (pictureEmpty) {
            throw new KDBizException(ResManager.loadKDString("请先上传图片。",
                    "ImageScannerFormPlugin_0", MPSCMM_MSBD_WORKBENCH));
        }
    }

    /**
     * Pairs a recognition text with error text for one service call. The producers in this class
     * build the error from a StringBuilder, so it is empty rather than null on success.
     */
    static class ResultInfo {
        private String identifyResult;
        private String errorMsg;

        public ResultInfo(String identifyResult, String errorMsg) {
            this.identifyResult = identifyResult;
            this.errorMsg = errorMsg;
        }

        public String getIdentifyResult() {
            return identifyResult;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }
}
