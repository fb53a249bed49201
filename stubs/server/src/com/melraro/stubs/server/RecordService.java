/*
 * Stand-in for the platform's recorded video: the recordings of each camera in the data file
 * (<Record Name Day Begin End [Cloud="1"]/> under a Camera; Day counts days before today, Begin
 * and End are local times of that day, an End not after Begin is on the next day). It answers
 * C_SG_QueryVodFiles (a camera's recordings on its device, which must be online),
 * C_CSS_QueryVodFiles (the device's cloud recordings) with <File Name Begin End/> elements in
 * epoch seconds, and C_IV_StartVodStream (Param Name, Offset in ms) with the Param of a stream of
 * that recording from the offset to its end.
 */
package com.melraro.stubs.server;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

public class RecordService {
    public RecordService(PlatformServer platform, StreamService stream) {
        platform.register("C_SG_QueryVodFiles", r -> {
            Element camera = platform.camera(r.puid, r.intParam("CameraIdx", 0));
            if (camera == null) {
                return PlatformServer.Answer.error(PlatformServer.ERR_NO_RESOURCE);
            }
            if (!platform.isOnline(r.puid)) {
                return PlatformServer.Answer.error(PlatformServer.ERR_OFFLINE);
            }
            return files(r, records(camera, false));
        });
        platform.register("C_CSS_QueryVodFiles", r -> {
            Element device = platform.device(r.puid);
            if (device == null) {
                return PlatformServer.Answer.error(PlatformServer.ERR_NO_RESOURCE);
            }
            List<Element> records = new ArrayList<>();
            for (Element camera : PlatformServer.children(device, "Camera")) {
                records.addAll(records(camera, true));
            }
            return files(r, records);
        });
        platform.register("C_IV_StartVodStream", r -> {
            Element camera = platform.camera(r.puid, r.idx);
            if (camera == null) {
                return PlatformServer.Answer.error(PlatformServer.ERR_NO_RESOURCE);
            }
            for (Element c : PlatformServer.children((Element) camera.getParentNode(), "Camera")) {
                for (Element record : PlatformServer.children(c, "Record")) {
                    if (record.getAttribute("Name").equals(r.param("Name"))) {
                        if (!"1".equals(record.getAttribute("Cloud")) && !platform.isOnline(r.puid)) {
                            return PlatformServer.Answer.error(PlatformServer.ERR_OFFLINE);
                        }
                        long durationMs = (end(record) - begin(record)) * 1000;
                        return PlatformServer.Answer.ok(stream.param(stream.open(
                                new StreamService.Stream(r.puid, r.idx, r.intParam("Offset", 0), durationMs))));
                    }
                }
            }
            return PlatformServer.Answer.error(PlatformServer.ERR_NO_RESOURCE);
        });
    }

    static List<Element> records(Element camera, boolean cloud) {
        List<Element> out = new ArrayList<>();
        for (Element record : PlatformServer.children(camera, "Record")) {
            if ("1".equals(record.getAttribute("Cloud")) == cloud) {
                out.add(record);
            }
        }
        return out;
    }

    static long time(Element record, String name) {
        LocalDate day = LocalDate.now().minusDays(Integer.parseInt(record.getAttribute("Day")));
        return day.atTime(LocalTime.parse(record.getAttribute(name))).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static long begin(Element record) {
        return time(record, "Begin");
    }

    static long end(Element record) {
        long end = time(record, "End");
        return end > begin(record) ? end : end + 24 * 3600;
    }

    /** The records within the request's Begin and End, by time, as a page of File elements. */
    static PlatformServer.Answer files(PlatformServer.Request r, List<Element> records) {
        long from = Long.parseLong(r.param("Begin"));
        long to = Long.parseLong(r.param("End"));
        records.sort(Comparator.comparingLong(RecordService::begin));
        List<String> items = new ArrayList<>();
        for (Element record : records) {
            if (end(record) > from && begin(record) < to) {
                items.add("<File Name=\"" + PlatformServer.esc(record.getAttribute("Name")) + "\" Begin=\""
                        + begin(record) + "\" End=\"" + end(record) + "\"/>");
            }
        }
        return PlatformServer.Answer.ok(PlatformServer.page(items, r.intParam("Offset", 0), r.intParam("Count", 1000)));
    }
}
