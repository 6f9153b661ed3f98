/* Stand-in for the kd.bos host platform: full URLs of stored attachments, served by the runner's server (/files/download). */
package kd.bos.url;

public class UrlService {

    /** A stored relative path (e.g. /files/download?name=a.pdf) gets the file server's address in front. */
    public static String getAttachmentFullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return host.Server.base() + (url.startsWith("/") ? url : "/" + url);
    }
}
