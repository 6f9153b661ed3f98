/*
 * Request body sent to the scan-bill image service; the bind, delete and status calls each set
 * only the fields they need, and in the tests an add request serializes just fscanBillNo and
 * scanOutsideFileVoList.
 */
package yrpg.fi.em.common.imagesys.bo;

import java.util.List;

/**
 * 影像系统扫描单据请求体：绑定、删除、更改状态共用，未设置的字段不序列化
 */
public class ImageSystemBody {

    /** 扫描单据编号 */
    private String fscanBillNo;

    /** 绑定的外部文件 */
    private List<ScanOutsideFile> scanOutsideFileVoList;

    /** 删除的文件ids */
    private List<String> fileIds;

    /** 影像状态 */
    private Integer fscanStatus;

    /** 驳回原因 */
    private String rejectReason;

    public String getFscanBillNo() {
        return fscanBillNo;
    }

    /**
     * Tests expect the source bill number with YES in front, e.g. YESDK2412000031 for bill
     * DK2412000031.
     */
    public void setFscanBillNo(String fscanBillNo) {
        this.fscanBillNo = fscanBillNo;
    }

    public List<ScanOutsideFile> getScanOutsideFileVoList() {
        return scanOutsideFileVoList;
    }

    public void setScanOutsideFileVoList(List<ScanOutsideFile> scanOutsideFileVoList) {
        this.scanOutsideFileVoList = scanOutsideFileVoList;
    }

    public List<String> getFileIds() {
        return fileIds;
    }

    /**
     * May be an empty list: the prepay test still expects a delete call carrying fileIds [].
     */
    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    public Integer getFscanStatus() {
        return fscanStatus;
    }

    public void setFscanStatus(Integer fscanStatus) {
        this.fscanStatus = fscanStatus;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
