/*
 * Checks for a newer app version by building an XML request, sending it as the single string
 * parameter of a SOAP 1.1 call, and parsing the XML text that comes back. startCheckUpdateService
 * builds the message with mackRequest, sends it with requestWithResponse, and then reads the
 * Result and MsgBody elements into the caller's arrays. Return codes are 0 for success, 9001 for a
 * failed SOAP call, or the server's own Result value when it is not 200. The static sequence
 * counter is shared by every request in the process.
 */
package com.melraro.android.update;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import com.melraro.client.TSXMLHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WebHelper {

    /**
     * Base value for local error codes: 9001 means a transport failure, 9002 means a bad response,
     * and checkResponese shifts a nonzero server errorcode such as 3 to 9003.
     */
    private static final int ERROR_CODE_OFFSET = 9000;
    public static final int ERROR_RESPONSE = ERROR_CODE_OFFSET + 2;

    private static final String VERSION = "1.0";
    /**
     * Message sequence number, starting at 1 and increased once per update check.
     */
    private static int sSeqNO = 1;
    private static final String tag = "UPDATE";

    private static final String QUERY_APP_NEWEST_VER = "QUERY_APP_NEWEST_VER";

    /**
     * Default endpoint, used whenever the caller passes a null or empty URL.
     */
    private static final String URL = "http://appver.example:9580/appver/service/qx_appver_service.php?wsd";
    private static final String NAMESPACE = "http://tempuri.org/WSService/";
    private static final String NAME = "getRequest";
    private static final String PROPERTY_NAME = "request";

    public static int startCheckUpdateService(String appId, String[] strNewAppVer, String[] downloadURL) throws ParserConfigurationException, IOException, SAXException {
        return startCheckUpdateService(null, appId, strNewAppVer, downloadURL);
    }

    /**
     * strNewAppVer is filled at index 0 (Ver), 1 (LeastVer) and 2 (Desc), and downloadURL at index
     * 0. A slot stays unchanged when its tag is absent, so callers should preset the arrays. XML
     * parse failures propagate as the declared exceptions.
     */
    public static int startCheckUpdateService(String url, String appId, String[] strNewAppVer, String[] downloadURL) throws ParserConfigurationException, IOException, SAXException {
        Map<String,Object> map = new HashMap<>();
        // Formats the timestamp in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());
        map.put("AppID", appId);
        String request = mackRequest(VERSION,
                QUERY_APP_NEWEST_VER,
                sSeqNO++,
                timestamp,
                map);
        String[] strResponse = new String[1];
        int resultCode = requestWithResponse(url,request,strResponse);
        // The reply is parsed only when the transport succeeded. Otherwise 9001 is returned and
        // the arrays are left untouched.
        if(resultCode == 0){
            Element rootEle = TSXMLHelper.parseXML(strResponse[0]);
            Element field = TSXMLHelper.getFirstChildElement(rootEle);
            while (field != null){
                // A Result of 200 is normalised to 0 so that callers only test against 0. Any
                // other value, for example 404, is returned at once without reading MsgBody. If no
                // Result element exists, resultCode stays 0 and the body is still read.
                if(field.getTagName().equals("Result")){
                    resultCode = Integer.parseInt(field.getTextContent());
                    if(resultCode != 200) {
                        return resultCode;
                    } else {
                        resultCode = 0;
                        break;
                    }
                }
                field = TSXMLHelper.getNextSibling(field);
            }
            // The scan restarts from the first child because MsgBody may come before or after
            // Result.
            field = TSXMLHelper.getFirstChildElement(rootEle);
            while (field != null){
                if(field.getTagName().equals("MsgBody")){
                    Element field1 = TSXMLHelper.getFirstChildElement(field);
                    while (field1 != null){
                        if(field1.getTagName().equals("Ver")){
                            strNewAppVer[0] = field1.getTextContent();
                        } else if(field1.getTagName().equals("URL")){
                            downloadURL[0] = field1.getTextContent();
                        } else if(field1.getTagName().equals("LeastVer")){
                            strNewAppVer[1] = field1.getTextContent();
                        } else if(field1.getTagName().equals("Desc")){
                            strNewAppVer[2] = field1.getTextContent();
                        }
                        field1 = TSXMLHelper.getNextSibling(field1);
                    }
                    // Only the first MsgBody element is read.
                    break;
                }
                field = TSXMLHelper.getNextSibling(field);
            }
        }
        return resultCode;
    }

    /**
     * Builds a Request element whose children are Version, MsgType, MsgSeq, TimeStamp and MsgBody,
     * in that order. Each map entry becomes a MsgBody child named by its key, with the value's
     * toString() as its text. A HashMap gives no fixed order when it holds several entries.
     */
    private static String mackRequest(String strVersion,
                               String strMsgType,
                               int msgSeq,
                               String strTimeStamp,
                               Map<String,Object> mapMsgBody
                               ) throws ParserConfigurationException {
        Element root = TSXMLHelper.createElement(null, "Request");
        Element field = TSXMLHelper.createElement(root, "Version");
        TSXMLHelper.createText(field, strVersion);
        field = TSXMLHelper.createElement(root, "MsgType");
        TSXMLHelper.createText(field, strMsgType);
        field = TSXMLHelper.createElement(root, "MsgSeq");
        TSXMLHelper.createText(field, String.valueOf(msgSeq));
        field = TSXMLHelper.createElement(root, "TimeStamp");
        TSXMLHelper.createText(field, strTimeStamp);
        field = TSXMLHelper.createElement(root, "MsgBody");
        Set<Map.Entry<String,Object>> set = mapMsgBody.entrySet();
        Element field1;
        for (Map.Entry<String, Object> entry : set) {
            field1 = TSXMLHelper.createElement(field, entry.getKey());
            TSXMLHelper.createText(field1, entry.getValue().toString());
        }
        return TSXMLHelper.node2string(root);
    }

    /**
     * Expects a JSON object with a "response" object that carries an "errorcode" string, and
     * removes a leading "0x" before parsing it. On code 0 it replaces jsonPostResult[0] with the
     * inner response object so the caller can read it directly. A JSONException yields 9002.
     */
    private static int checkResponese(JSONObject[] jsonPostResult){
        if(jsonPostResult == null || jsonPostResult.length == 0 || jsonPostResult[0]==null){
            return ERROR_RESPONSE;
        }
        String strErrorCode;
        JSONObject jsonResponese = null;
        try {
            jsonResponese = jsonPostResult[0].getJSONObject("response");
            if(jsonResponese == null){
                return ERROR_RESPONSE;
            }

            strErrorCode = jsonResponese.getString("errorcode");
            if(strErrorCode == null){
                return ERROR_RESPONSE;
            }
            int retCode;
            if(strErrorCode.startsWith("0x")){
                retCode = Integer.parseInt(strErrorCode.substring(2));
            } else {
                retCode = Integer.parseInt(strErrorCode);
            }
            if(retCode == 0){
                jsonPostResult[0] = jsonResponese;
            } else {
                retCode += ERROR_CODE_OFFSET;
            }
            return retCode;
        } catch (JSONException e) {
            e.printStackTrace();
            return ERROR_RESPONSE;
        }
    }

    /**
     * Sends strRequest as the "request" property of a getRequest call and stores the reply's text
     * in result[0]. Any exception, including a reply that is not a SoapPrimitive, returns 9001.
     */
    private static int requestWithResponse(String strURL,String strRequest,String[] result){
        Log.i(tag,strRequest);
        SoapObject request = new SoapObject(NAMESPACE, NAME);
        request.addProperty(PROPERTY_NAME, strRequest);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.bodyOut = request;
        // Sets .NET-style serialisation, so the property is encoded the way a .NET-style service
        // expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        if(TextUtils.isEmpty(strURL)){
            strURL = URL;
        }
        HttpTransportSE ht = new HttpTransportSE(strURL);
        // Debug mode keeps requestDump and responseDump, which the catch block logs.
        ht.debug = true;
        try {
            // 调用WebService
            ht.call(NAMESPACE+NAME, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            result[0] = response.toString();
            Log.i(tag,result[0]);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag,"" + ht.requestDump);
            Log.e(tag,"" + ht.responseDump);
            return ERROR_CODE_OFFSET + 1;
        }
    }

}
