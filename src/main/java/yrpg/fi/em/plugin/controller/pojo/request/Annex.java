/*
 * Plain holder for one incoming file, with fields read and written only through its getters and
 * setters.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

/**
 * 附件：文件名、文件类型（后缀，如 .pdf）和 Base64 编码的文件内容。
 */
public class Annex {

    private String fileName;
    private String fileType;
    /**
     * The encoded text is stored as given; nothing in this class checks or decodes it.
     */
    private String fileData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }
}
