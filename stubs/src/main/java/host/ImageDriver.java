/* Part of the host runner: makes the image-system client's public calls in the order a caller would. */
package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import yrpg.fi.em.common.imagesys.ImageSystem;
import yrpg.fi.em.common.imagesys.bo.ScanOutsideFile;

/**
 * Data-file keys: "files" (name -> text, uploaded as files), "urls" (name -> URL, uploaded by URL; ${server}
 * stands for the replacement), "bill" (scan bill number), "status" and "reason" (for updateImageStatus),
 * "token" (used instead of the one getToken answers, to try a wrong token).
 */
public class ImageDriver implements Run.Driver {
    @Override
    public void drive(JSONObject spec, Object plugin) throws Exception {
        String token = ImageSystem.getToken();
        Run.println("getToken: " + token);
        if (spec.containsKey("token")) {
            token = spec.getString("token");
        }
        List<String> fileIds = new ArrayList<>();
        JSONObject files = spec.getJSONObject("files");
        if (files != null) {
            File dir = Files.createTempDirectory("image").toFile();
            for (String name : files.keySet()) {
                File file = new File(dir, name);
                Files.write(file.toPath(), files.getString(name).getBytes(StandardCharsets.UTF_8));
                fileIds.add(ImageSystem.uploadImage(token, file));
                Run.println("uploadImage(file " + name + "): " + fileIds.get(fileIds.size() - 1));
            }
        }
        JSONObject urls = spec.getJSONObject("urls");
        if (urls != null) {
            String base = Server.start();
            for (String name : urls.keySet()) {
                fileIds.add(ImageSystem.uploadImage(token, urls.getString(name).replace("${server}", base), name));
                Run.println("uploadImage(url " + name + "): " + fileIds.get(fileIds.size() - 1));
            }
        }
        String bill = spec.getString("bill");
        List<ScanOutsideFile> list = new ArrayList<>();
        for (int i = 0; i < fileIds.size(); i++) {
            ScanOutsideFile f = new ScanOutsideFile();
            f.setFileId(fileIds.get(i));
            f.setCoverFlag(i == 0 ? 1 : 0);
            list.add(f);
        }
        Run.println("bandingBill: " + ImageSystem.bandingBill(token, bill, list));
        Run.println("getInfo: " + ImageSystem.getInfo(token, bill));
        if (!fileIds.isEmpty()) {
            Run.println("deleteImage: " + ImageSystem.deleteImage(token, bill, fileIds.subList(0, 1)));
            Run.println("getInfo: " + ImageSystem.getInfo(token, bill));
        }
        Run.println("updateImageStatus: " + ImageSystem.updateImageStatus(token, bill, spec.getInteger("status"), spec.getString("reason")));
        Run.println("getImageUrl: " + ImageSystem.getImageUrl(token, java.util.Collections.singletonList(bill)));
    }
}
