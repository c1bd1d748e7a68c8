/*
 * Builds SQL preset-data scripts for the rows selected in a list view and hands them to the user
 * as one zip download. exportMetaPresetSql gathers the selected rows, asks expInspectSql for each
 * row's SQL, wraps each script as a ZipParameter and passes the list to zipStreams. That method
 * either writes a fresh archive in one pass through zipStream, or calls zip to rebuild an existing
 * archive with one more entry. Both paths copy bytes with write. The finished file is put in the
 * temporary file cache, the browser is given its URL, and the local file is deleted.
 */
package kd.mpscmm.msbd.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.common.pojo.AnalysisEntitySqlInfo;
import kd.mpscmm.msbd.common.pojo.ZipParameter;

/**
 * @description 获取实体插入SQL脚本
 */
public class EntitySqlTools {

    private static final Log logger = LogFactory.getLog(EntitySqlTools.class);
    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * The form view must also be an IListView, because it is cast to one to read the selection and
     * the bill form id. The sqlSelect value is passed unchanged to expInspectSql for every row.
     */
    public static void exportMetaPresetSql(IFormView formView, String sqlSelect) {

        ListSelectedRowCollection rows = ((IListView) formView).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择将要导出的数据。", "EntitySqlTools_0", "mpscmm-msbd-common"));
            return;
        }

        // 构建用例数据
        List<Map<String, Object>> dataInfo = new ArrayList(16);
        Set<String> keySet = new HashSet(16);
        for (ListSelectedRow listSelectedRow : rows) {
            String billId = listSelectedRow.getPrimaryKeyValue().toString();
            if (keySet.add(billId)) {
                Map<String, Object> mapCaseInfo = new HashMap(16);
                mapCaseInfo.put("caseid", billId);
                String number = listSelectedRow.getNumber();
                // The case number comes from the row number, then the bill number, then a random
                // UUID. So every case has a non-null value to use in its file name.
                if (number != null) {
                    mapCaseInfo.put("casenumber", number);
                }
                else {
                    String billNo = listSelectedRow.getBillNo();
                    if (billNo != null) {
                        mapCaseInfo.put("casenumber", billNo);
                    }
                    else {
                        mapCaseInfo.put("casenumber", UUID.randomUUID().toString());
                    }
                }
                dataInfo.add(mapCaseInfo);
            }
        }

        String entityId = ((IListView) formView).getBillFormId();

        String zipName = getZipName(dataInfo, false);
        // A random UUID is used as the local file name, so that exports running at the same time
        // do not write to the same zip.
        File zipFile = new File(UUID.randomUUID() + ".zip");
        try {
            List<ZipParameter> lstParam = new ArrayList<ZipParameter>(16);
            for (Map<String, Object> mapCaseInfo : dataInfo) {
                String caseId = (String) mapCaseInfo.get("caseid");
                String caseNumber = (String) mapCaseInfo.get("casenumber");

                Map<String, Object> returnMap = expInspectSql(caseId, entityId, sqlSelect);
                // If any one case has no SQL, the whole export stops with a tip. Files for earlier
                // cases are not yet written, because zipStreams runs only after the loop ends.
                if (returnMap == null) {
                    formView.showTipNotification(ResManager.loadKDString("数据导出时，出现了异常。", "EntitySqlTools_1", "mpscmm-msbd-common"));
                    return;
                }
                // 添加SQL
                for (Map.Entry<String, Object> entry : returnMap.entrySet()) {
                    // Only the map entry keyed "sql" becomes a zip entry. Any other keys returned
                    // by the analysis are ignored.
                    if ("sql".equals(entry.getKey())) {
                        // The entry name depends on the entity and the case number. Two cases with
                        // the same number would therefore get the same entry name.
                        String fileName = getInspectunitSqlName(entityId, caseNumber);
                        String unitTestSql = (String) entry.getValue();
                        InputStream sql = new ByteArrayInputStream(unitTestSql.getBytes(StandardCharsets.UTF_8));
                        ZipParameter param = new ZipParameter();
                        param.isfile = true;
                        param.name = fileName;
                        param.stream = sql;
                        lstParam.add(param);
                    }
                }
            }
            zipStreams(lstParam, zipFile);
        } catch (Exception e) {
            // Any failure while building the SQL or the zip ends the export with an error message.
            // The failure's message is appended to the localized prefix.
            formView.showErrorNotification(ResManager.loadKDString("导出失败,失败原因：", "EntitySqlTools_2", "mpscmm-msbd-common").concat(e.getMessage()));
            return;
        }
        // 下载文件
        try (FileInputStream zipFileInputStream = new FileInputStream(zipFile)) {
            // The last argument, 5, is passed to saveAsUrl as given. The returned URL is what
            // formView.download sends to the client.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName, zipFileInputStream, 5);
            zipFileInputStream.close();
            formView.download(urls);
        } catch (Exception e) {
            formView.showErrorNotification(e.getMessage());
            return;
        } finally {
            // The local zip is deleted in finally, so it is removed whether the upload and
            // download worked or failed.
            zipFile.delete();
        }

    }

    /**
     * Returns the analysis map for one record, or null when the map is empty. The null lets the
     * caller tell "no SQL" apart from a result it can iterate.
     */
    public static Map<String, Object> expInspectSql(String unitId, String entityId, String sqlSelect) {

        AnalysisEntitySqlInfo analysisEntitySqlInfo = AnalysisEntitySqlInfo.getInstance(entityId, unitId, sqlSelect);
        Map<String, Object> sqlInfo = analysisEntitySqlInfo.analysisMetaSqlInfo();
        if (sqlInfo.isEmpty()) {
            return null;
        }
        return sqlInfo;
    }

    /**
     * A null list does nothing. If the target file already exists, each parameter goes through
     * zip, which rewrites the archive once per parameter. Otherwise, every parameter is streamed
     * into one new archive opened with UTF-8 entry names.
     */
    public static void zipStreams(List<ZipParameter> lstParam, File zipFile) throws IOException {
        if (lstParam == null) {
            return;
        }
        if (zipFile.exists()) {
            for (ZipParameter param : lstParam) {
                zip(zipFile, param);
            }
            return;
        }
        // The three streams close in reverse order, so the buffer flushes into the zip stream
        // before the central directory is written and the file is closed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
             ZipOutputStream zipOutStream = new ZipOutputStream(fileOutputStream, Charset.forName(CHARSET_UTF8));
             BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);) {
            for (ZipParameter param : lstParam) {
                zipStream(param, zipOutStream, bufferOutStream);
            }
        }
    }


    /**
     * Adds one entry to the open archive. A non-blank direct becomes a folder prefix joined with
     * the platform separator: for example, direct "a" and name "b.sql" give "a" + separator +
     * "b.sql".
     */
    private static void zipStream(ZipParameter param, ZipOutputStream zipOutStream, BufferedOutputStream bufferOutStream) throws IOException {
        String path;
        String direct = param.direct;
        if (StringUtils.isNotBlank(direct)) {
            path = direct + File.separator + param.name;
        } else {
            path = param.name;
        }
        ZipEntry entry = new ZipEntry(path);
        zipOutStream.putNextEntry(entry);
        BufferedInputStream bufferInputStream = new BufferedInputStream(param.stream);
        // write flushes the buffered stream before closeEntry. Without that, bytes still in the
        // buffer would be counted into the next entry. It also closes the parameter's input
        // stream.
        write(bufferInputStream, bufferOutStream);
        zipOutStream.closeEntry();
    }


    /**
     * Adds one entry to a zip file. If the file exists, its entries are copied into a ".tmp" file
     * next to it, the new entry is appended, and the temp file replaces the original. If it does
     * not exist, a new archive holding just this entry is written.
     */
    public static void zip(File zipFile, ZipParameter sourceParam) throws IOException {
        if (zipFile.exists()) {
            // get a temp file
            File tempFile = new File(zipFile.getCanonicalPath() + ".tmp");

            try (OutputStream zipOutFileStream = new FileOutputStream(tempFile);
                 ZipFile zipOutFile = new ZipFile(zipFile)) {
                ZipOutputStream zipOutStream = new ZipOutputStream(zipOutFileStream, StandardCharsets.UTF_8);
                BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);

                Enumeration<? extends ZipEntry> entries = zipOutFile.entries();

                // Unpacking bomb Protector
                int THRESHOLD_ENTRIES = 1000;
                int THRESHOLD_SIZE = 500000000;
                int totalSizeArchive = 0;
                int totalEntryArchive = 0;

                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    InputStream in = new BufferedInputStream(zipOutFile.getInputStream(ze));

                    // Each old entry is written again under its existing ZipEntry, so its name and
                    // other header fields carry over into the new archive.
                    zipOutStream.putNextEntry(ze);
                    totalEntryArchive++;
                    // Write the contents
                    int nBytes = -1;
                    byte[] buffer = new byte[2048];
                    while ((nBytes = in.read(buffer)) > 0) {
                        // For directory entries the bytes read are not written, so a directory
                        // keeps only its header.
                        if (ze.isDirectory()) {
                            continue;
                        }

                        bufferOutStream.write(buffer, 0, nBytes);
                        totalSizeArchive += nBytes;
                    }

                    if (totalSizeArchive > THRESHOLD_SIZE) {
                        // the uncompressed data size is too much for the application resource capacity
                        break;
                    }

                    if (totalEntryArchive > THRESHOLD_ENTRIES) {
                        // too much entries in this archive, can lead to inodes exhaustion of the system
                        break;
                    }

                    in.close();
                    // Flushing before closeEntry makes sure the buffered bytes belong to the entry
                    // being closed.
                    bufferOutStream.flush();
                    zipOutStream.closeEntry();
                }
                ZipEntry entry = new ZipEntry(sourceParam.name);
                zipOutStream.putNextEntry(entry);
                BufferedInputStream bufferInputStream = new BufferedInputStream(sourceParam.stream);
                write(bufferInputStream, bufferOutStream);
                bufferOutStream.close();
                zipOutStream.close();
                // The temp file is renamed over the original only after the original is deleted.
                // If the delete fails, the original stays and the temp file is left beside it. A
                // failed rename is only logged.
                boolean flag = zipFile.delete();
                if (flag) {
                    boolean bRet = tempFile.renameTo(zipFile);
                    if (!bRet) {
                        logger.error("zip重命名失败");
                    }
                }
            }
        } else {
            try (OutputStream zipOutFileStream = new FileOutputStream(zipFile)) {
                ZipOutputStream zipOutStream = new ZipOutputStream(zipOutFileStream, Charset.forName(CHARSET_UTF8));
                BufferedOutputStream bufferOutStream = new BufferedOutputStream(zipOutStream);
                ZipEntry entry = new ZipEntry(sourceParam.name);
                zipOutStream.putNextEntry(entry);
                BufferedInputStream bufferInputStream = new BufferedInputStream(sourceParam.stream);
                write(bufferInputStream, bufferOutStream);
                bufferOutStream.close();
                zipOutStream.close();
            }
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, flushes the output, then closes
     * the input. Closing the output is left to the caller.
     */
    private static void write(InputStream inputStream, OutputStream outStream) throws IOException {
        byte[] data = new byte[4096];
        int length = 0;
        while ((length = inputStream.read(data)) != -1) {
            outStream.write(data, 0, length);
        }
        outStream.flush();
        inputStream.close();
    }


    /**
     * For example, entityId "ent" and number "001" give "ent_001_pre_ins.sql".
     */
    public static String getInspectunitSqlName(String entityId, String number) {

        return entityId + "_" + number + "_pre_ins.sql";
    }

    /**
     * The list must hold at least one map, because a size of 0 still reaches get(0). One case
     * gives its case number plus ".zip", and several give "preinsdata.zip". With bWithUUID set,
     * "_" and a random UUID are put before the extension.
     */
    public static String getZipName(List<Map<String, Object>> lstMapCaseInfo, boolean bWithUUID) {

        String zipName = "";
        if (lstMapCaseInfo.size() <= 1) {
            zipName = (String) lstMapCaseInfo.get(0).get("casenumber");
        } else {
            zipName = "preinsdata";
        }
        if (bWithUUID) {
            zipName += "_" + UUID.randomUUID();
        }
        zipName += ".zip";
        return zipName;
    }

}
