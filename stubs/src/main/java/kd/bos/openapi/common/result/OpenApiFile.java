/* Stand-in for the kd.bos host platform: a file posted to an OpenAPI controller (its name and bytes). */
package kd.bos.openapi.common.result;

public class OpenApiFile {

    private String fileName;
    private byte[] fileData;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }
}
