/*
 * Zips a directory into a sibling file named after it with ".zip" appended, and extracts an
 * archive under a base directory. Zipping walks the tree recursively, and entry names are absolute
 * paths with the base path prefix removed. Extraction resolves each entry's canonical path and
 * skips any entry that lands outside the base directory. The stream, buffer, byte count and base
 * path are instance fields, so each call on an instance shares that state with the others.
 */
package cn.com.zenvania.cmat.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {
    private ZipOutputStream zipOut;
    /**
     * Size of the copy buffer used for both zipping and unzipping; the no-argument constructor
     * uses 512 bytes.
     */
    private int bufSize; // size of bytes
    private byte[] buf;
    private int readedBytes;
    private String basePath="";

    public Zip(int bufSize) {
        this.bufSize = bufSize;
        buf = new byte[this.bufSize];
    }
    public Zip() {
        this(512);
    }

    /**
     * 压缩文件
     */
    public void doZip(String zipDirectory) {
        // Example: doZip("/sdcard/logs") writes /sdcard/logs.zip, and the file
        // /sdcard/logs/a/b.txt is stored as the entry "a/b.txt".
        basePath = zipDirectory;
        File zipDir = new File(zipDirectory);
        String zipFileName = zipDir.getAbsolutePath()+".zip";

        System.out.println("============="+zipFileName);
        try{
            zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
            handleDir(zipDir, zipOut);
            // Closing writes out the buffered data and finishes the archive; an IOException is
            // only printed, so the caller cannot tell that the operation failed.
            zipOut.close();
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void handleDir(File dir, ZipOutputStream zipOut) throws IOException {
        FileInputStream fileIn;
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a readable directory, which is turned into
        // an IOException.
        if(files == null) {
            throw new IOException(dir + " is not a directory");
        }
        // An empty directory gets its own entry ending in "/" so it survives in the archive;
        // non-empty directories get no entry, since their file paths imply them.
        if(files.length == 0) {
            String zipDirName =  dir.getAbsolutePath();
            zipDirName = zipDirName.replace(basePath+File.separator,"");
            this.zipOut.putNextEntry(new ZipEntry(zipDirName+"/"));
            this.zipOut.closeEntry();
        }
        else {
            for(File fileName : files) {
                if(fileName.isDirectory()) {
                    handleDir(fileName, this.zipOut);
                } else {
                    fileIn = new FileInputStream(fileName);
                    String zipFileName = fileName.getAbsolutePath();
                    zipFileName = zipFileName.replace(basePath+File.separator, "");
                    this.zipOut.putNextEntry(new ZipEntry(zipFileName));
                    // Copies in buffer-sized chunks until read reports end of file (-1).
                    while((readedBytes = fileIn.read(buf)) > 0) {
                        this.zipOut.write(buf, 0, readedBytes);
                    }
                    fileIn.close();
                    this.zipOut.closeEntry();
                }

            }
        }
    }

    private ZipInputStream zipIn;
    private ZipEntry zipEntry;

    /**
     * 解压文件
     */
    public void unZip(String unZipfileName, String basePath) throws IOException{
        try{
            System.out.println("================"+ basePath);
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(unZipfileName)));
            CLog.i("Zip","=============unZipfileName"+" "+ unZipfileName);
            // The base is made canonical once, so it can be compared with each entry's canonical
            // target.
            String canonicalBase = new File(basePath).getCanonicalPath();
            while((zipEntry = zipIn.getNextEntry()) != null){
                File file = new File(basePath + File.separator + zipEntry.getName());
                // 跳过解压到目标目录之外的条目
                String canonicalFile = file.getCanonicalPath();
                // Example: base /data/x with entry "../y" resolves to /data/y and is skipped;
                // appending the separator keeps /data/xy from matching /data/x.
                if(!canonicalFile.equals(canonicalBase)
                        && !canonicalFile.startsWith(canonicalBase + File.separator)){
                    zipIn.closeEntry();
                    continue;
                }
                // 如果是目录，就创建目录
                if(zipEntry.isDirectory()){
                    file.mkdirs();
                } else {
                // 如果是文件，就先创建一个文件，然后用io流把内容copy过去
                    File parent = file.getParentFile();
                    // 如果上级目录不存在，则创建
                    if(parent != null && (!parent.exists())){
                        parent.mkdirs();
                    }
                    // An existing file at the target path is overwritten.
                    FileOutputStream fileOut = new FileOutputStream(file);
                    while((readedBytes = zipIn.read(buf)) > 0){
                        fileOut.write(buf, 0, readedBytes);
                    }
                    fileOut.close();
                }
                zipIn.closeEntry();
            }
        } catch(IOException ioe){
            ioe.printStackTrace();
            // Unlike doZip, the error is rethrown after printing, and the finally block still
            // closes the input stream.
            throw ioe;
        } finally {
            if(zipIn != null) {
                zipIn.close();
            }
        }
    }
    
    /**
     * Zips the fixed directory d:\phoneAttr into d:\phoneAttr.zip when run directly.
     */
    public static   void main(String[] args) throws Exception{
        new Zip().doZip("d:\\phoneAttr");
    }
}
