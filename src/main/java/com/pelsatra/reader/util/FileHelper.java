/*
 * Static helpers that create, read, write, copy and delete files and directories, and copy bundled
 * assets out to storage. Most deletions go through deleteRenamed, which first moves an entry to a
 * timestamp name in the same folder and then deletes that. deleteRecursive, clearDirectory and
 * copyDirectory build on it to remove trees child-first. Most methods answer bad input or I/O
 * failure with false, an empty string, null or nothing at all. extractAsset instead declares
 * IOException, and getModelDir throws when it cannot make a directory.
 */
package com.pelsatra.reader.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FileHelper {
    private static final String TAG = "FileHelper";

    /**
     * Returns true for any non-empty path, whether or not mkdirs succeeded; mkdirs is tried when
     * the path is missing or names an existing file.
     */
    static public boolean ensureDir(String dirPath){
        if(TextUtils.isEmpty(dirPath)){
            return false;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || dirFile.isFile()) {
            dirFile.mkdirs();
        }
        return true;
    }

    /**
     * 文件是否存在
     */
    static public boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        return file.exists();
    }


    /**
     * 删除文件
     */
    static public boolean deleteFile(String filePath) {
        // Returns false for an empty or missing path; otherwise the result is whatever
        // deleteRenamed reports.
        if (TextUtils.isEmpty(filePath)) return false;
        File file = new File(filePath);
        if (file.exists()){
            //mv to other file then delete
            return deleteRenamed(file);
        }
        return false;
    }

    /**
     * Deletes depth-first, so files and subfolders go before their parent, because a directory can
     * only be deleted once it is empty. A null listing is handled like an empty folder.
     */
    static public void deleteRecursive(File fileOrDirectory){
        if(fileOrDirectory == null) {
            return;
        }
        if (fileOrDirectory.isFile()) {
            deleteRenamed(fileOrDirectory);
            return;
        }

        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if(files == null || files.length == 0) {
                deleteRenamed(fileOrDirectory);
                return;
            }

            for (int i = 0; i < files.length; i++)
                deleteRecursive(files[i]);
            deleteRenamed(fileOrDirectory);
        }
    }

    /**
     * 清空文件夹
     */
    static public boolean clearDirectory(String dirPath){
        // On success the directory itself is removed too, not only its contents. True is returned
        // once the delete calls have run, whatever their individual results.
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }

        // remove the contents of the directory.
        File directory = new File(dirPath);
        if (directory.exists() && directory.isDirectory()){
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteRecursive(files[i]);
            }
            deleteRenamed(directory);
            return true;
        }
        return false;
    }

    /**
     * Replaces any existing file: missing parent folders are created, the old file is deleted and
     * a new one created before writing. Any step that fails returns silently, so the caller cannot
     * tell whether the bytes were written.
     */
    public static void writeBytes(String toWhere, byte[] bytes) {
        if (TextUtils.isEmpty(toWhere) || null == bytes) {
            return;
        }
        final File file = new File(toWhere);
        FileOutputStream outputStream = null;
        try {
            final File parent = file.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return;
                }
            }

            if (file.exists() && !file.delete()) {
                return;
            }

            if (!file.createNewFile()) {
                return;
            }
            outputStream = new FileOutputStream(file);
            try {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (IOException e) {
            }
        } catch (IOException e) {
        } finally {
            CloseUtils.closeQuietly(outputStream);
        }
    }

    /**
     * 读取文件内容成字符串
     */
    static public String readText(String filePath, String encoding) {
        // Returns "" for a missing file, a read failure or an unsupported encoding name, so that
        // result looks the same as an empty file.
        if (!fileExists(filePath)) {
            return "";
        }
        final byte[] bytes = readBytes(new File(filePath));
        if (null == bytes) {
            return "";
        }

        try {
            final String result = new String(bytes, encoding);
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null for a null or missing file and on any I/O error.
     */
    public static byte[] readBytes(File file) {
        byte[] result = null;
        if (null != file && file.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                try {
                    int read;
                    // The array is sized from available() and then filled in a loop, because one
                    // read may return fewer bytes than asked. For a 10-byte file, a first read of
                    // 6 sets offset to 6 and the next read asks for the remaining 4. If the stream
                    // ends early, the tail of the array stays zero.
                    result = new byte[inputStream.available()];

                    int offset = 0;
                    while (offset < result.length) {
                        read = inputStream.read(result, offset, result.length - offset);
                        if (read < 0) {
                            break;
                        }
                        offset += read;
                    }

                } catch (IOException e) {
                    AppLog.logError(e.getMessage());
                    result = null;
                }
            } catch (IOException e) {
                AppLog.logError(e.getMessage());
                result = null;
            } finally {
                CloseUtils.closeQuietly(inputStream);
            }
        }
        return result;
    }

    /**
     * One 1 KB transfer buffer, shared by every copyAssetToFile call.
     */
    static byte[] buffer = new byte[1024];

    /**
     * Copies the asset named by dstFile to the file path dstRoot. It creates dstRoot's parent
     * folder and deletes any file already at dstRoot before writing. Errors are printed and not
     * passed on.
     */
    public static void copyAssetToFile(Context c, String dstFile,
                                       String dstRoot) {
        if (TextUtils.isEmpty(dstFile) || TextUtils.isEmpty(dstRoot)) {
            return;
        }
        try {
            File file = new File(dstRoot);
            String parent = file.getParent();
            ensureDir(parent);
            File desFile = new File(dstRoot);

            InputStream iS = c.getAssets().open(dstFile);
            if (desFile.exists()) {
                deleteRenamed(desFile);
            }
            OutputStream fos = new FileOutputStream(desFile);

            int length = iS.read(buffer);

            // Transfer bytes from in to out
            while (length > 0) {
                fos.write(buffer, 0, length);
                length = iS.read(buffer);
            }
            fos.flush();
            iS.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a whole asset into a string decoded with the platform default charset; returns "" if
     * the asset cannot be opened or read.
     */
    static public String readAsset(Context context, String path){
        String result = "";
        try {
            InputStream inputStream = context.getAssets().open(path);
            int readed = 0;
            byte[] data = new byte[inputStream.available()];

            int read;
            while (readed < data.length) {
                read = inputStream.read(data, readed, data.length - readed);
                if (read < 0) {
                    break;
                }
                readed += read;
            }
            inputStream.close();
            result = new String(data);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The entry is first moved to parent/<current millis>, so the original path is gone before the
     * delete runs. If renameTo fails, nothing exists at the timestamp path, delete returns false
     * and the original stays in place. A directory is deleted only if it is already empty.
     */
    static public boolean deleteRenamed(File file) {
        if (file != null ){
            String tmpName = file.getParent() + File.separator + System.currentTimeMillis();
            File toDeleteFile = new File(tmpName);
            file.renameTo(toDeleteFile);
            return toDeleteFile.delete();
        }
        return false;
    }

    /**
     * An existing file at newFile is deleted first, but an existing directory there is left alone.
     * The outcome of renameTo is not reported.
     */
    static public void renameFile(final String originFile, final String newFile) {
        File oldFile = new File(originFile);
        if (!oldFile.exists()) {
            return;
        }

        File newFileObj = new File(newFile);
        if (newFileObj.exists() && newFileObj.isFile()) {
            newFileObj.delete();
        }
        oldFile.renameTo(newFileObj);
    }

    /**
     * destDir is wiped and recreated before copying, so anything already in it is lost. The same
     * filter applies at every level and to folders as well as files, so a filter that rejects
     * directories stops the recursion.
     */
    static public void copyDirectory(String srcDir, String destDir, FileFilter filter){
        if(TextUtils.isEmpty(srcDir) || TextUtils.isEmpty(destDir)){
            return;
        }
        // 获取源文件夹当前下的文件或目录
        File src = new File(srcDir);
        if (!src.exists() || !src.isDirectory()) {
            return;
        }

        File dest = new File(destDir);
        deleteRecursive(dest);
        dest.mkdirs();

        File[] file ;
        if(null == filter){
            file = src.listFiles();
        }
        else{
            file = src.listFiles(filter);
        }

        if (file.length > 0) {
            for (File f : file) {
                if (f.isFile()) {
                    // 源文件
                    // 复制文件
                    copyFile(f.getAbsolutePath(), destDir, f.getName());
                } else if (f.isDirectory()) {
                    // 准备复制的源文件夹
                    String dir1 = f.getAbsolutePath();
                    // 准备粘贴的目标文件夹
                    String dir2 = destDir + "/" + f.getName();
                    // 递归
                    copyDirectory(dir1, dir2, filter);
                }
            }
        }
    }

    /**
     * 复制单个文件
     *
     * @param srcFileName 待复制的文件名
     * @param destDir     目标文件目录
     * @param destFileName 目标文件名
     */
    static public boolean copyFile(String srcFileName, String destDir, String destFileName) {
        // Returns true only when the copy loop ends without an I/O error. An empty destFileName
        // falls back to the source file's name, and an existing destination file is deleted first.
        if (TextUtils.isEmpty(srcFileName) || TextUtils.isEmpty(destDir)) {
            return false;
        }

        File srcFile = new File(srcFileName);
        if (!srcFile.exists() || !srcFile.isFile()) {
            return false;
        }
        boolean state = false;
        if(TextUtils.isEmpty(destFileName)){
            destFileName = srcFile.getName();
        }
        //create destDir
        File destPath = new File(destDir);
        if (!destPath.exists() && !destPath.isDirectory()) {
            destPath.mkdirs();
        }
        // 目标文件 所在目录以及文件名
        File destFile = new File(destDir, destFileName);
        if (destFile.exists() && destFile.isFile()) {
            destFile.delete();
        }

        FileOutputStream out = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int i = -1;
            while ((i = in.read(buffer)) != -1) {
                out.write(buffer, 0, i);
            }
            state = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    /**
     * Prefers a folder under the external storage root. If that cannot be made, it falls back to
     * the app's own external files folder, and it throws a RuntimeException when neither can be
     * created.
     */
    static public String getModelDir(Context context) {
        // /sdcard/Android/data/<package name>/files/...
        String modelDir  = android.os.Environment.getExternalStorageDirectory().toString() + "/baiduTTS";
        if (makeDirs(modelDir)){
        }
        else{
            File sdcardAppDir = context.getExternalFilesDir("baiduTTS");
             modelDir = sdcardAppDir.getAbsolutePath();
             if(makeDirs(modelDir)){}
            else{
                throw new RuntimeException("create model resources dir failed :" + modelDir);
            }
        }
        return modelDir;
    }

    static public boolean canRead2(String filename) {
        File file = new File(filename);
        return file.canRead();
    }


    /**
     * Returns true if the path already exists, even as a plain file; otherwise returns the result
     * of mkdirs.
     */
    static public boolean makeDirs(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }


    /**
     * Copies the asset only when isCover is true or dest does not exist yet; with isCover false,
     * an existing file is kept as it is. I/O errors reach the caller.
     */
    static public void extractAsset(AssetManager assets, String source, String dest,
                                    boolean isCover) throws IOException {
        File file = new File(dest);
        if (isCover || (!isCover && !file.exists())) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                is = assets.open(source);
                os = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int length = 0;
                while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }
            }
        }
    }
}
