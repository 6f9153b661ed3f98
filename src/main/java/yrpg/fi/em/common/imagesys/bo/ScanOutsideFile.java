/*
 * One entry of ImageSystemBody.scanOutsideFileVoList, pairing an uploaded file id with its cover
 * flag.
 */
package yrpg.fi.em.common.imagesys.bo;

/**
 * 影像系统外部文件：绑定到扫描单据的一个已上传文件
 */
public class ScanOutsideFile {

    /** 上传接口返回的文件id */
    private String fileId;

    /** 封面标识 */
    private Integer coverFlag;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Integer getCoverFlag() {
        return coverFlag;
    }

    /**
     * Every file bound in the tests carries cover flag 2.
     */
    public void setCoverFlag(Integer coverFlag) {
        this.coverFlag = coverFlag;
    }
}
