/*
 * Copies or clears the attachments in one attachment panel of a form record, using the platform's
 * attachment, file and temp-cache services. A copy first reads the source panel's attachment list.
 * It then streams each file from the attachment file service into the temporary file cache and
 * moves it from there into file storage under the target form's app. Finally it rewrites each
 * entry's uid, url and timestamp and uploads the whole list to the target panel in one call.
 * Removal lists the target panel's attachments and removes each one by its uid. Both entry points
 * return without doing anything when any key argument is null or empty.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;

public class AttachmentsHelper {
    private static final Log log = LogFactory.getLog(AttachmentsHelper.class);

    public static void removeAttachments(String targetFormId, Object targetPkId, String tarAttachKey){
        if(StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)){
            return;
        }

        // 获取目标单据的所有附件数据
        List<Map<String, Object>> tgtAttachments = AttachmentServiceHelper.getAttachments(targetFormId, targetPkId, tarAttachKey);
        if(tgtAttachments == null || tgtAttachments.isEmpty()){
            // 目标单据下无附件，不作处理
            return;
        }

        // 删除目标单据原有的附件
        for(Map<String, Object> attachItem : tgtAttachments){
            // The uid stored in each attachment map is the handle passed to remove.
            AttachmentServiceHelper.remove(targetFormId, targetPkId, attachItem.get("uid"));
        }
    }

    /**
     * Same copy, but no remark is put in front of the descriptions.
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId, Object targetPkId, String tarAttachKey){
        copyAttachments(srcFormId, srcPkId, srcAttachKey, targetFormId, targetPkId, tarAttachKey, null);
    }

    /**
     * The maps returned by getAttachments are edited in place and passed to upload, so every field
     * that is not rewritten below carries over from the source entry unchanged.
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId, Object targetPkId, String tarAttachKey, String appendRemark){

        if(StringUtils.isEmpty(srcFormId) || srcPkId == null || StringUtils.isEmpty(srcAttachKey) || StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)){
            return;
        }

        // Declared outside the loop so the finally block can close a stream that is still open
        // when an exception is thrown partway through an iteration.
        InputStream inputStream = null;

        log.info("AttachmentsHelper:开始拷贝附件");
        try{
            // 1.获取源单据附件面板所有附件数据
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcAttachKey);
            if(attachments == null || attachments.isEmpty()){
                // 源单据下无附件，不作处理
                return;
            }

            // 为拷贝后的附件预先生成uid
            long[] uidList = DB.genLongIds("bos_attachment", attachments.size());
            // Index into the ids generated above. One id is used per attachment, and the array was
            // sized to the list, so it never runs past the end.
            int count = 0;

            // 2.拷贝附件数据
            for(Map<String, Object> attachItem : attachments){

                // 根据uid查询附件信息，获取文件在服务器上的路径
                DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
                // The creator record found by uid leads to the attachment record, which holds the
                // file's resource path in storage.
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
                String resourcePath = attachmentDto.getResourcePath();

                // 取缓存文件服务，保存到缓存中（目的在于获取到tempFileUrl）
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

                // 取文件服务，得到一个文件流（从源单据的附件面板中得到）
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // saveAsUrl below reads this stream, and the stream is then closed straight away,
                // so at most one stream is open at a time.
                inputStream = fs.getInputStream(resourcePath);


                /* ---------------------------------------------------------------*/
                // 保存当前文件流到缓存服务中
                String tempUrl = cache.saveAsUrl((String) attachItem.get("name"), inputStream, 2 * 3600);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error("AttachmentsHelper:输入流关闭异常：" + e.getMessage());
                    }
                    // Setting the variable to null after closing keeps the finally block from
                    // closing the same stream a second time.
                    inputStream = null;
                }
                if(StringUtils.isEmpty(tempUrl)){
                    throw new KDBizException(ResManager.loadKDString("附件存储缓存失败。", "AttachmentsHelper_0", "mpscmm-msbd-changemodel", new Object[0]));
                }
                // The cache URL is encrypted with the session helper before it is passed to
                // saveTempToFileService.
                tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                log.info("AttachmentsHelper:存储文件至缓存");

                // 将文件从缓存服务拷贝到文件服务
                // 这里通过使用saveTempToFileService接口实现拷贝
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
                // The copy is stored under the target form's app id, read from its metadata, not
                // under the source form's app.
                String appId = dataEntityType.getAppId();
                String name = (String) attachItem.get("name");
                String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, targetFormId, targetPkId, name);
                if(StringUtils.isEmpty(path)){
                    throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1", "mpscmm-msbd-changemodel", new Object[0]));
                }
                log.info("AttachmentsHelper:存储文件至服务器");


                /* ---------------------------------------------------------------*/
                // 重新设置uid和url
                // 修改最后修改时间
                attachItem.put("uid", "rc-upload-" + uidList[count++]);
                // The uid is now "rc-upload-" plus a generated id, for example rc-upload-1001. The
                // url becomes the path returned for the stored copy, so the uploaded entry points
                // at the new file and not at the source.
                attachItem.put("url", path);
                attachItem.put("lastModified", getTime());


                // 添加附加信息
                if(StringUtils.isNotEmpty(appendRemark)){
                    // For example, remark "X-" with description "spec" gives "X-spec", while a
                    // missing or empty description becomes just "X-".
                    Object description = attachItem.get("description");
                    if(description != null && StringUtils.isNotEmpty((String) description)){
                        attachItem.put("description", appendRemark + description);
                    }else{
                        attachItem.put("description", appendRemark);
                    }
                }
            }

            // 3.保存拷贝的附件信息
            AttachmentServiceHelper.upload(targetFormId, targetPkId, tarAttachKey, attachments);
            log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");
        }catch(Exception e){
            // Any failure here, including the two specific exceptions above, is logged and
            // replaced by one generic copy-failure exception, so the caller does not see the
            // specific cause.
            log.error("AttachmentsHelper:拷贝文件错误：" + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("附件拷贝失败。", "AttachmentsHelper_2", "mpscmm-msbd-changemodel", new Object[0]));
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error("AttachmentsHelper:输入流关闭异常：" + e.getMessage());
                }
            }
        }

    }

    /**
     * Current system time in milliseconds since the epoch.
     */
    private static long getTime(){
        // 当前系统时间的时间戳
        return new Date().getTime();
    }

}
