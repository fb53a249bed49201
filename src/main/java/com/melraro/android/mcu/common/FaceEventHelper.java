/*
 * Keeps an in-memory log of recent face and smart-analysis events for display. Each add method
 * builds a FaceResultEntity from a TSEvent, fills in time, resource index and source name through
 * setInfo, and copies the attributes its event type carries. It then appends the entry through
 * addFaceData, which caps the list at 50 by dropping the oldest. Readers get a snapshot copy or
 * the newest entry, and all list access is synchronized on the helper itself.
 */
package com.melraro.android.mcu.common;

import android.content.Context;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FaceEventHelper {
  private final static int MAX_EVENT_NUM = 50;

  public static class FaceResultEntity {
    public String idSrc;
    public String slice = null;
    public String lable;
    public String group;
    public String similarity;
    public String queryID;
    public String time;
    public String idx;

    public FaceResultEntity() {
    }

    public FaceResultEntity(String idSrc, String slice, String lable, String group,
                            String similarity, String queryID, String time, String idx) {
      this.idSrc = idSrc;
      this.slice = slice;
      this.lable = lable;
      this.group = group;
      this.similarity = similarity;
      this.queryID = queryID;
      this.time = time;
      this.idx = idx;
    }
  }

  /**
   * Shows only hours, minutes and seconds in the default time zone, and drops the date.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

  private List<FaceResultEntity> faceEvents = new ArrayList<>();
  public MCUApp app;

  public FaceEventHelper(Context context) {
    app = (MCUApp) context.getApplicationContext();
  }

  /**
   * 填充事件的时间、资源索引和来源名称
   *
   * @param event      源事件
   * @param activeFace 待填充的实体
   */
  public void setInfo(TSEvent event, FaceResultEntity activeFace) {
    // 时间
    activeFace.time = longToTime(event.mTime);
    // idx
    activeFace.idx = event.mSrc.mResIdx;
    // idSrc
    PeerUnit pu = MCUApp.findByPUID(null, event.mSrc.mSrcID);
    // When the unit is not found, idSrc stays null.
    if (null != pu) {
      // The source name is the unit name, an underscore, then the resource name, so unit "Cam1"
      // with resource "Ch2" gives "Cam1_Ch2".
      activeFace.idSrc = pu.mName + "_" + event.mSrc.mResName;

      // An empty resource name would leave "Cam1_", so the unit's InputVideo children are searched
      // for one whose resource index equals idx. The last match's name is used, and "Cam1_" is
      // kept when none matches. idx must parse as a decimal integer, or parseInt throws.
      if (event.mSrc.mResName.isEmpty()) {
        for (TSNode node : pu.getChildren()) {
          if (node instanceof InputVideo) {
            InputVideo video = (InputVideo) node;
            if (video.getResIdx() == Integer.parseInt(activeFace.idx)) {
              activeFace.idSrc = pu.mName + "_" + video.mName;
            }
          }
        }
      }
    }
  }

  /**
   * 智能布控事件
   *
   * @param event 源事件
   * @param lable label信息
   */
  public void addSmartEvent(TSEvent event, String lable) {
    FaceResultEntity entity = new FaceResultEntity();
    setInfo(event, entity);
    entity.queryID = event.mDesc.getAttribute("QueryID");
    entity.lable = lable;

    addFaceData(entity);
  }

  /**
   * 人脸识别事件
   *
   * @param event Event事件
   */
  public void addFaceRecognition(TSEvent event) {
    FaceResultEntity entity = new FaceResultEntity();
    setInfo(event, entity);
    entity.queryID = event.mDesc.getAttribute("QueryID");
    entity.lable = event.mDesc.getAttribute("Label");

    // Label为空时读取Lable属性
    if (entity.lable == null || entity.lable.isEmpty()) {
      entity.lable = event.mDesc.getAttribute("Lable");
    }

    entity.group = event.mDesc.getAttribute("Group");
    entity.similarity = event.mDesc.getAttribute("Similarity");
    entity.slice = event.mDesc.getAttribute("Slice");

    addFaceData(entity);
  }

  /**
   * 人脸/人体检测事件
   *
   * @param event Event事件
   */
  public void addFaceDetect(TSEvent event) {
    FaceResultEntity entity = new FaceResultEntity();
    setInfo(event, entity);
    entity.queryID = event.mDesc.getAttribute("QueryID");
    entity.similarity = event.mDesc.getAttribute("Similarity");

    // Only the human-detection ID gets the human label. Every other ID passed in gets the
    // face-detection label.
    if (event.mID.equals("E_IVS_ObjectDetect_Human_AUTO")) {
      entity.lable = app.getString(R.string.human_detect);
    } else {
      entity.lable = app.getString(R.string.face_detct);
    }

    addFaceData(entity);
  }

  /**
   * 头盔检测
   */
  public void addHelmetDetect(TSEvent event) {
    FaceResultEntity entity = new FaceResultEntity();
    setInfo(event, entity);
    entity.queryID = event.mDesc.getAttribute("QueryID");
    entity.lable = app.getString(R.string.helmet_not_wear);
    addFaceData(entity);
  }

  /**
   * Returns a copy made under the lock, so callers can iterate over it while new events keep
   * arriving.
   */
  public List<FaceResultEntity> getFaceDatas() {
    synchronized (this) {
      return new ArrayList<>(faceEvents);
    }
  }

  public FaceResultEntity getLastFace() {
    synchronized (this) {
      // On an empty list the index is -1 and get throws IndexOutOfBoundsException, so at least one
      // event must have been added first.
      return faceEvents.get(faceEvents.size() - 1);
    }
  }

  public void clearFaceDatas() {
    synchronized (this) {
      faceEvents.clear();
    }
  }

  /**
   * 添加人脸
   *
   * @param result FaceEventHelper.FaceResultEntity
   */
  public void addFaceData(FaceResultEntity result) {
    synchronized (this) {
      // With 50 entries stored, adding one more first removes index 0, so the list stays at 50 in
      // insertion order.
      if (faceEvents.size() >= MAX_EVENT_NUM) {
        faceEvents.remove(0);
      }

      faceEvents.add(result);
    }
  }

  private String longToTime(long mTime) {
    // mTime is in seconds and is multiplied to get milliseconds. For example, 3600 gives 01:00:00
    // when the default zone is UTC.
    return timeFormat.format(new Date(mTime * 1000));
  }
}
