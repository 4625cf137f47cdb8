/*
 * Packs the SDK's own log folder and, when the server-issued config passes a signature check, a
 * game log path into one zip. It records the zip in the local upload database, then either hands
 * it to the inherited chunked upload or defers it to the Wi-Fi scheduler. handleUpload drives the
 * flow: a retry goes straight to the parent, a pending local record takes priority over a new
 * archive, and a new archive is built only when the server response succeeds with upload enabled.
 * buildZipArchive stages one zip per source in a timestamped folder under a sibling
 * "river_logs_upload" directory, then merges them into one outer zip or keeps whichever single
 * result succeeded. Upload config and upload info live in the parent class and are set here before
 * the parent upload is invoked.
 */
package com.lanrato.riversdk.core.logupload;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.file.LogFileManager;
import com.lanrato.riversdk.common.utils.FileUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.ZipUtils;
import com.lanrato.riversdk.core.logupload.db.LogDao;
import com.lanrato.riversdk.core.logupload.db.UploadInfo;
import com.lanrato.riversdk.core.logupload.model.UploadConfig;
import com.lanrato.riversdk.core.logupload.model.UploadResponse;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.net.chunks.BaseTaskHandler;
import com.lanrato.riversdk.core.net.chunks.ChunkRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日志文件压缩上传处理
 */
public class LogZipHandler extends UploadHandler {

    private static final String TAG = "LogZipHandler";

    private static final String ZIP_SUFFIX = ".zip";
    /**
     * 50 << 20 is 52,428,800 bytes; it caps copying a single file and zipping a whole game log
     * folder in archiveFile.
     */
    private static final long MAX_FILE_SIZE = 50 << 20; // 文件大小限制（50M）

    private static SimpleDateFormat dateFormat;

    @Override
    protected void handleUpload(ChunkRequest request) throws Exception {
        // On a retry the parent upload runs again with the request as it stands, without asking
        // the server or building a new archive.
        if(getRetryCount() > 0) {
            super.handleUpload(request);
            return;
        }

        // The config is stored before the local-record check, so a resumed Wi-Fi-only record is
        // scheduled with the current config and isUploadSigned can read it later.
        final UploadResponse uploadResponse = UploadRequestFactory.requestUpload("");
        if(uploadResponse.isSuccess()) {
            setUploadConfig(uploadResponse.getConfig());
        }

        //优先上传本地的
        UploadInfo localUploadInfo = resumeLocalUpload(request);
        // A usable stored record wins over building a new zip; a mode-1 record goes to the Wi-Fi
        // scheduler instead of uploading now.
        if (localUploadInfo != null) {
            if (localUploadInfo.isWifiOnly()) {
                waitForWifi();
            } else {
                super.handleUpload(request);
            }
            return;
        }

        if(uploadResponse.isSuccess() && uploadResponse.isUploadEnabled()) {
            String gameLogPaths = uploadResponse.getConfig().getGameLogPath();
            String logDir = findLogDir(); //riversdk的日志文件路径
            // Only both sources missing is fatal; either one alone is enough to build an archive.
            if (StringUtils.isEmpty(logDir) && StringUtils.isEmpty(gameLogPaths)) {
                throw new BaseTaskHandler.FileNotExistsException("log dir does not exist!!");
            }

            // The trailing separator matters because buildZipArchive appends the staging folder
            // name to this string directly.
            String zipDir = getUploadDir() + File.separator;
            String zipPath = buildZipArchive(logDir, gameLogPaths, zipDir);

            // An empty path means neither source produced a zip or a copy.
            if (StringUtils.isEmpty(zipPath)) {
                //当最后没有生成压缩包时，应该要把空文件夹移除
                FileUtils.deleteFile(zipDir);
                throw new BaseTaskHandler.FileNotExistsException("zip failed!!");
            } else {
                File zipFile = new File(zipPath);
                // The record is written before the upload starts, so resumeLocalUpload can pick it
                // up on a later call if this upload stops partway.
                saveUploadRecord(uploadResponse.getUploadId(), uploadResponse.getToken(), zipFile, uploadResponse.getConfig().getMode());
                //是否只在wifi情况下上传
                if (getUploadInfo().isWifiOnly()) {
                    waitForWifi();
                } else {
                    // The request is marked new, unlike resumeLocalUpload, which marks a resumed
                    // record as not new.
                    request.setFileName(zipFile.getName());
                    request.setFilePath(zipPath);
                    request.setNewUpload(true);
                    super.handleUpload(request);
                }
            }

        } else {
            // When there is no local record to resume and the response failed or has upload
            // disabled, the server's message is raised.
            throw new BaseTaskHandler.ServerReturnException(uploadResponse.getMessage());
        }
    }

    /**
     * 寻找日志路径
     */
    private String findLogDir() {
        // Returns "" when the path is empty, missing or a regular file, so the caller's single
        // emptiness check covers all three.
        String logDir = LogFileManager.getLogDir();
        if (!StringUtils.isEmpty(logDir)) {
            File fileDir = new File(logDir);
            if (fileDir.exists() && !fileDir.isFile()) {
                return logDir;
            }
        }
        return "";
    }

    /**
     * A null or non-numeric mode string makes parseInt throw, which is swallowed and leaves mode
     * 0, meaning not Wi-Fi only.
     */
    private void saveUploadRecord(String uploadId, String token, File zipFile, String mode) {
        int intMode = 0;
        try {
            intMode = Integer.parseInt(mode);
        } catch (Exception e) {
        }
        //5.0以下强制修改为0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intMode = 0;
        }
        // The record starts with 0 finished parts; the total comes from the zip's length split by
        // the handler's chunk size.
        UploadInfo uploadInfo = new UploadInfo(uploadId, token, 0, UploadRequestFactory.getTotalParts(zipFile.length(), getChunkSize()),
                zipFile.getName(), zipFile.getAbsolutePath(), zipFile.length(), intMode);
        setUploadInfo(uploadInfo);
        LogDao.getInstance().insertRecord(uploadInfo);
    }

    /**
     * 构建压缩包
     *
     * @param logDir riversdk 日志文件夹路径
     * @param gameLogPath 游戏日志文件/文件夹路径
     * @param toZipPath 生成压缩包路径
     */
    private String buildZipArchive(String logDir, String gameLogPath, String toZipPath) {
        // One timestamp of the form yyyy_MM_dd-HH_mm_ss names the staging folder, both inner zips
        // and the outer zip.
        String fileNamePrefix = getDateFormat().format(new Date());
        String stagingDir = toZipPath + "riversdk_log_" + fileNamePrefix;
        File riverLogDir = new File(stagingDir);
        riverLogDir.mkdir();

        String absStagingDir = riverLogDir.getAbsolutePath();

        String gameToZipPath = "";
        // 先把游戏日志zip
        if (!TextUtils.isEmpty(gameLogPath) && isUploadSigned()) {
            // Game logs are included only when the server config's signature matches.
            gameToZipPath = archiveFile(gameLogPath, absStagingDir + File.separator + fileNamePrefix + "_gamelog" + ZIP_SUFFIX);
        }

        // 再把sdk日志zip
        String sdkToZipPath = archiveResolvedFile(logDir, absStagingDir + File.separator + fileNamePrefix + "_sdklog" + ZIP_SUFFIX);

        // Outcomes: neither inner result gives "", one gives that file left inside the staging
        // folder, both give the outer zip.
        String outZipPath;

        // 如果gameToZipPath生成失败，直接使用sdkToZipPath
        if (TextUtils.isEmpty(gameToZipPath)) {
            // If both failed, this takes the empty SDK result, and handleUpload then removes the
            // upload directory.
            outZipPath = sdkToZipPath;
        } else if (TextUtils.isEmpty(sdkToZipPath)) {
            // 如果sdkToZipPath生成失败，直接使用gameToZipPath
            outZipPath = gameToZipPath;
        } else {
            // 把riverlog文件夹变压缩
            String outToPath = new File(toZipPath, fileNamePrefix + "_riversdk_log" + ZIP_SUFFIX).getAbsolutePath();
            // The outer zip is placed beside the staging folder in the upload directory, not
            // inside the folder being zipped.
            outZipPath = zipOrFallback(absStagingDir, outToPath, gameToZipPath);
        }
        return outZipPath;
    }

    /**
     * 把dictPath指定的文件夹压缩成outToPath指定的文件，压缩失败则返回gameToZipPath
     *
     * @param dictPath 要压缩的文件夹
     * @param outToPath 生成zip文件的文件全路径
     * @param gameToZipPath 游戏日志压缩的文件
     * @return 生成zip文件的文件全路径
     */
    private String zipOrFallback(String dictPath, String outToPath, String gameToZipPath) {
        // On success the staging folder and its inner zips are deleted; on failure it stays and
        // the game zip alone is uploaded.
        if (zipTo(dictPath, outToPath)) {
            //当最后生成压缩包后，应该要把空文件夹移除
            FileUtils.deleteFile(dictPath);
            return outToPath;
        } else {
            return gameToZipPath;
        }
    }

    private String archiveFile(String filePath, String toPath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        File file = new File(filePath);
        if (!file.exists()) {
            // A path that does not exist as given is tried again relative to the log base
            // directory.
            File externalFile = new File(LogFileManager.getBaseDir(""));
            file = new File(externalFile, filePath);
            if (!file.exists()) {
                return "";
            }
        }
        // Empty or zero-size targets are skipped, so an empty game log folder yields "".
        long fileSize = FileUtils.getSize(file);
        if (fileSize <= 0) {
            return "";
        }
        // A regular file is zipped; if that fails, it is copied raw only when it is at most
        // 52,428,800 bytes.
        if (FileUtils.isFile(file)) {
            if (zipTo(file.getAbsolutePath(), toPath)) {
                return toPath;
            }
            if (fileSize <= MAX_FILE_SIZE) {
                return copyFileTo(file, toPath);
            }
            return "";
        }
        // A folder is zipped whole only within the size cap; a 60 MB folder skips this step and
        // falls through to picking one file.
        if (fileSize <= MAX_FILE_SIZE) {
            if (zipTo(file.getAbsolutePath(), toPath)) {
                return toPath;
            }
        }
        // LogFileManager picks a single file from the folder; the zip-or-copy fallback for that
        // file has no size cap.
        File logFile = resolveLogFile(file.getAbsolutePath());
        if (logFile == null) {
            return "";
        }
        if (zipTo(logFile.getAbsolutePath(), toPath)) {
            return toPath;
        }
        return copyFileTo(logFile, toPath);
    }

    /**
     * Returns the copy's own path, not toPath, so the staging folder holds the copy under its
     * "_copy" name.
     */
    private String copyFileTo(File logFile, String toPath) {
        //把日志文件拷过去
        String logFileName = logFile.getName();
        // For example "app.log" becomes "app_copy.log", and "app" becomes "app_copy", placed in
        // toPath's directory.
        int dot = logFileName.lastIndexOf(".") < 0 ? logFileName.length() : logFileName.lastIndexOf(".");
        String logCopyFileName = logFileName.substring(0, dot) + "_copy" + logFileName.substring(dot);
        File copiedFile = new File(new File(toPath).getParentFile().getAbsolutePath(), logCopyFileName);
        if (FileUtils.copyFile(logFile.getAbsolutePath(), copiedFile.getAbsolutePath())) {
            return copiedFile.getAbsolutePath();
        } else {
            return "";
        }
    }

    /**
     * Same fallback chain as archiveFile's folder branch, but with no size cap and no
     * relative-path lookup.
     */
    private String archiveResolvedFile(String dictPath, String toPath) {
        if (zipTo(dictPath, toPath)) {
            return toPath;
        }
        File logFile = resolveLogFile(dictPath);
        if (logFile == null) {
            return "";
        }
        if (zipTo(logFile.getAbsolutePath(), toPath)) {
            return toPath;
        }
        return copyFileTo(logFile, toPath);
    }

    /**
     * 把dictPath压缩成outToPath指定的zip文件
     */
    private boolean zipTo(String dictPath, String outToPath) {
        // Only IOException becomes false, letting callers fall back to copying; other exceptions
        // propagate.
        try {
            return ZipUtils.zip(dictPath, outToPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 从日志文件夹中选择要上传的日志文件
     */
    private File resolveLogFile(String dictPath) {
        return LogFileManager.selectLogFile(dictPath);
    }

    /**
     * 获取文件保存文件夹路径
     */
    private String getUploadDir() {
        // The upload directory is a sibling of the log directory, so the zips built here are not
        // mixed with the logs being archived.
        String rootDir = LogFileManager.getLogDir();
        File rootDirFile = new File(rootDir);
        File uploadLogDirFile = new File(rootDirFile.getParentFile(), "river_logs_upload");
        if (!uploadLogDirFile.exists()) {
            uploadLogDirFile.mkdirs();
        }
        return uploadLogDirFile.getAbsolutePath();
    }

    /**
     * Created once per process and shared by every instance, using the default locale.
     */
    private SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.getDefault());
        }
        return dateFormat;
    }

    /**
     * 查看本地的上传记录，有的话就继续上传
     */
    private UploadInfo resumeLocalUpload(ChunkRequest request) {
        // Completed records and records lacking id or path are deleted as the scan passes them;
        // only the first usable record in database order is resumed.
        List<UploadInfo> records = LogDao.getInstance().listRecords();
        if (records == null || records.size() == 0) {
            return null;
        }
        // 只处理带有uploadId的上传文件
        for (UploadInfo uploadInfo : records) {
            if (uploadInfo.isComplete() || !uploadInfo.hasRequiredFields()) {
                LogDao.getInstance().deleteRecord(uploadInfo.getUploadId());
                continue;
            }

            Log.e(TAG, "start resumeUpload uploadInfo=" + uploadInfo.toString());
            setUploadInfo(uploadInfo);
            request.setFileName(uploadInfo.getFileName());
            request.setFilePath(uploadInfo.getFilePath());
            // False tells the parent to continue the stored upload rather than start a new one.
            request.setNewUpload(false);

            return uploadInfo;
        }

        return null;
    }

    /**
     * Signs the product id, user id, mode, task id and game log path concatenated in that order,
     * and compares the result with the config's sign; no config means unsigned.
     */
    private boolean isUploadSigned() {
        boolean isSigned = false;
        UploadConfig uploadConfig = getUploadConfig();
        if (uploadConfig == null) {
            return false;
        }
        String sign = SignUtils.sign(GameConfigManager.getInstance().getConfigData().getStringData("PRODUCTID") + GameConfigManager.getInstance().getUserId()
                + uploadConfig.getMode() + uploadConfig.getTaskId() + uploadConfig.getGameLogPath());
        if (uploadConfig.getSign().equals(sign)) {
            isSigned = true;
        }
        return isSigned;
    }

    /**
     * 需要在wifi下上传时调用
     */
    private void waitForWifi() {
        // Nothing is uploaded here; the shared state is set to -1 and the current info and config
        // go to the Wi-Fi scheduler.
        Log.d(TAG, "task upload need in wifi");
        waitingForWifi = true;
        UploadHandler.setState(-1);
        WifiUploadScheduler.schedule(getUploadInfo(), getUploadConfig());
    }
}
