/*
 * Stand-in for the platform's pictures: a device's preview thumbnail (C_IV_GetThumbnail, the JPEG
 * as Base64 in the answer's Data attribute; the device must be online) and the snapshot of an
 * intelligent-video event (C_IVS_QueryIVSPayload by the event's QueryID, answered
 * <Snapshot DataType="JPEG">Base64</Snapshot>). The pictures are small plain placeholders, each
 * kind its own size and colour.
 */
package com.melraro.stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class SnapshotService {
    public static final int THUMBNAIL_WIDTH = 64;
    public static final int SNAPSHOT_WIDTH = 48;

    public SnapshotService(PlatformServer platform) {
        platform.register("C_IV_GetThumbnail", r -> {
            if (platform.camera(r.puid, r.idx) == null) {
                return PlatformServer.Answer.error(PlatformServer.ERR_NO_RESOURCE);
            }
            if (!platform.isOnline(r.puid)) {
                return PlatformServer.Answer.error(PlatformServer.ERR_OFFLINE);
            }
            return PlatformServer.Answer.ok("").attr("Data", base64(jpeg(THUMBNAIL_WIDTH, 48, 0x2E7D32)));
        });
        platform.register("C_IVS_QueryIVSPayload", r -> {
            if (r.param("QueryID").isEmpty()) {
                return PlatformServer.Answer.error(PlatformServer.ERR_NO_RESOURCE);
            }
            return PlatformServer.Answer.ok("<Snapshot DataType=\"JPEG\">"
                    + base64(jpeg(SNAPSHOT_WIDTH, 36, 0x1565C0)) + "</Snapshot>");
        });
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** A plain picture of one colour (0xRRGGBB) as a JPEG file. */
    static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
