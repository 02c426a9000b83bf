/*
 * Synchronises incidents between the local store and a REST server: it downloads incidents whose
 * current step is not in an end state, and single messages. It uploads new, complete and edited
 * incidents, posts pictures and discard workflow steps, and looks up regions. Each upload method
 * walks its list and sends one request per item through the inherited http helpers. On success it
 * writes the server id and a new syncStatus back through IncidentProcessor or the tag processors.
 * In the upload loops a NetworkSyncException goes to handleFinalSyncException, other exceptions
 * are only logged, and one failing item does not stop the rest.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.models.User;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagValueProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.support.NetworkSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods used to get, post and delete Incidents.
 */

public class IncidentActions extends NetworkUtilities {

    private static final String TAG = "IncidentActions";

    /**
     * These URLs are built in field initialisers, which Java runs after the NetworkUtilities
     * constructor returns, so mAccountHelper must already be set by super(context), and an
     * existing instance keeps the base URL it saw then.
     */
    public final String mIncidentUrl = mAccountHelper.getBaseUrl() + "/api/incident";
    public final String mCommentUrl = mAccountHelper.getBaseUrl() + "/api/comment";
    public final String mWorkFlowUrl = mAccountHelper.getBaseUrl() + "/api/Workflow/AddMessageStep";
    public final String mEventUrl = mAccountHelper.getBaseUrl() + "/api/v2/messages/events";

    public IncidentActions(Context context) {
        super(context);
    }

    /**
     * Gets a list of Incidents from a server. Applies a filter to limit what is downloaded.
     * @param latestServerId latest messageId downloaded from server.
     */
    public List<Incident> getIncidents(long latestServerId) throws
            AuthenticatorException, NetworkSyncException,
            OperationCanceledException, IOException, JSONException {

        // HTTP Get Request
        ArrayList<Incident> newIncidents = new ArrayList<>();

        // Builds an OData-style query with %20 for spaces. For latestServerId 42 it becomes
        // /api/incident?$filter=messageId%20gt%2042%20and%20currentMsgStep/step/currentState/endState%20eq%20false&$orderby=messageId%20desc&$top=150.
        // For 0 or less the messageId clause is left out, so the 150 open incidents with the
        // highest messageId are requested.
        String url = mIncidentUrl + "?$filter=";

        if(latestServerId > 0) {
            url += "messageId%20gt%20" + Long.toString(latestServerId) + "%20and%20";
        }

        url += "currentMsgStep/step/currentState/endState%20eq%20false&$orderby=messageId%20desc&$top=150";

        String response = httpGet(url);

        // Parsing List of Incidents
        JSONArray serverIncidents;
        // A null or empty response yields an empty list; a body that is not a JSON array throws
        // JSONException out of the method.
        if (response != null && !response.isEmpty()) {
            serverIncidents = new JSONArray(response);

            // The server orders by messageId descending, so walking the array backwards fills the
            // list in ascending order: ids [90, 85, 70] become [70, 85, 90].
            UserProcessor up = new UserProcessor(mContext);

            // Parsing from last to first
            for (int i = serverIncidents.length() - 1; i >= 0; i--) {
                try {
                    Incident incident = new Incident();
                    incident.loadJson(serverIncidents.getJSONObject(i));

                    // A missing local user only leaves the display name unset and is logged, and
                    // the incident is still added; a malformed element is skipped by the catch
                    // below without affecting the others.
                    User user = up.findByServerId(incident.getUserId());
                    if (user != null) {
                        incident.setDisplayname(user.getDisplayName());
                    } else {
                        Log.d(TAG, "UserID not found: " + incident.getUserId());
                    }

                    newIncidents.add(incident);
                } catch (JSONException ex) {
                    ThrowableExtension.printStackTrace(ex);
                }
            }
        }
        return newIncidents;
    }

    //Gets a specific message by calling its id
    public Incident getIncident(long serverId){
        String url = mIncidentUrl + "/" + Long.toString(serverId);
        // Stays null when the body is empty or the request or JSON parse throws.
        Incident newIncident = null;
        try {
            String response = httpGet(url);
            Log.d(TAG, "NEW RESPONSE: " + response);

            if (response != null && !response.isEmpty()) {
                newIncident = new Incident();
                newIncident.loadJson(new JSONObject(response));

                //Get Sync Users data
                UserProcessor up = new UserProcessor(mContext);
                // If no local user matches, dereferencing syncUser throws inside the try, so the
                // incident already loaded is returned without a display name.
                User syncUser = up.findByServerId(newIncident.getUserId());
                String displayName = syncUser.getDisplayName();
                newIncident.setDisplayname(displayName);
            }
        }catch(Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return newIncident;
    }

    /**
     * Used to post new Incidents to the server.
     * @param incidents List of new Incidents to post to server.
     */
    public void postIncidents(List<Incident> incidents) {
        // Upload incidents
        for (Incident incident: incidents) {
            try {
                JSONObject postData = incident.toJSONObject();
                String response = httpPost(mIncidentUrl,postData.toString());

                if (response != null && !response.isEmpty()) {
                    // The response body is taken as the new server id; a non-numeric body throws
                    // NumberFormatException, which the generic catch logs, leaving the local row
                    // unchanged.
                    Long sId = Long.parseLong(response);
                    ContentValues values = new ContentValues();

                    // An incident with a picture is marked uploadPicture instead of uploaded so
                    // its image can still be sent; postImage sends the serverId stored here as
                    // rootMessageId.
                    if(incident.getPicUrl() != null && !incident.getPicUrl().isEmpty()){
                        values.put("syncStatus", "uploadPicture");
                    } else {
                        values.put("syncStatus", "uploaded");
                    }

                    values.put("serverId", sId);
                    IncidentProcessor cp = new IncidentProcessor(mContext);
                    cp.update(incident.getId(), values);
                }
            } catch (NetworkSyncException e) {
                IncidentProcessor cp = new IncidentProcessor(mContext);
                cp.handleFinalSyncException(incident.getId());
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }
    /**
     * Posts each incident with its tags and tag values as one event payload and maps the returned
     * ids back purely by position. The response must hold messageId and a messageTags array in the
     * same order as getMessageTags. Each entry must carry a messageTagValueIds array in the same
     * order as that tag's getTagValues. The processors are created once and reused for every
     * incident.
     */
    public void postCompleteIncidents(List<Incident> incidents) {
        MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
        IncidentProcessor ip = new IncidentProcessor(mContext);
        TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
        // Upload incidents
        for (Incident incident: incidents) {

            try {
                JSONObject postData = incident.toCompleteJSON(mContext);
                String response = httpPost(mEventUrl, postData.toString());

                if (response != null && !response.isEmpty()) {
                    JSONObject rIDs = new JSONObject(response);
                    Long messageId = rIDs.getLong("messageId");
                    ContentValues values = new ContentValues();

                    values.put("syncStatus", "uploaded");
                    values.put("serverId", messageId);


                    // The incident row is written before the tag ids are mapped, so an exception
                    // in the tag loop leaves the incident marked uploaded while the remaining tags
                    // keep their local state.
                    ip.update(incident.getId(), values);
                    JSONArray mTags = rIDs.getJSONArray("messageTags");
                    int mtCount = 0;
                    for (MessageTag mTag : incident.getMessageTags(mContext)) {
                        // Example: local tags [A, B] and response messageTags [{messageTagId: 11},
                        // {messageTagId: 12}] give A server id 11 and B 12. If the response has
                        // fewer entries than local tags, getJSONObject throws and the later tags
                        // are not updated.
                        JSONObject mtJSON = mTags.getJSONObject(mtCount);
                        Long mtId = mtJSON.getLong("messageTagId");
                        messageTagProcessor.updateUpload(mTag.getId(), mtId);
                        mtCount++;
                        JSONArray tValues = mtJSON.getJSONArray("messageTagValueIds");
                        int tvCount = 0;
                        for(TagValue tagValue:mTag.getTagValues(mContext)){
                            Long tvId = tValues.getLong(tvCount);
                            tagValueProcessor.updateUpload(tagValue.getId(),tvId);
                            tvCount++;
                        }
                    }
                }

            } catch (NetworkSyncException e) {
                IncidentProcessor cp = new IncidentProcessor(mContext);
                cp.handleFinalSyncException(incident.getId());
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }


    /**
     * Used to update existing Incidents on a server.
     * @param incidents List of updates Incidents to be posted to server.
     */
    public void patchIncidents(List<Incident> incidents) {
        // Each incident goes through three steps: a PATCH of the description, a POST of its
        // geometry whatever the PATCH returned, and, only if the PATCH body is exactly "Patched
        // successfully", a local status change to uploaded.
        for (Incident incident: incidents) {
            try {
                //Patch
                JSONObject postData = new JSONObject();
                postData.put("description", incident.getDescription());
                postData.put("dateOccurred", null);

                String response = httpPatch(mIncidentUrl + "/" + incident.getServerId(), postData.toString());

                Log.d(TAG, "Patch response: " + response);

                //Geometry
                if(incident.getLatitude() != null && incident.getLatitude() != 0 &&
                        incident.getLongitude() != null && incident.getLongitude() != 0) {
                    //array
                    JSONObject geom = new JSONObject();
                    // Builds a GeoJSON-style Point in longitude, latitude, altitude order: lat
                    // -25.75, lng 28.19, alt 1350 gives [28.19, -25.75, 1350]. A latitude or
                    // longitude that is null or exactly 0 counts as no location, and the literal
                    // body null is posted instead.
                    geom.put("type", "Point");
                    JSONArray coordinates = new JSONArray();
                    coordinates.put(incident.getLongitude())
                            .put(incident.getLatitude())
                            .put(incident.getAltitude());
                    geom.put("coordinates", coordinates);

                    // The geometry endpoint puts the server id in parentheses,
                    // /api/incident(<serverId>)/updateGeometry, unlike the /<serverId> path used
                    // for the PATCH.
                    httpPost(mIncidentUrl + "(" + incident.getServerId() + ")" + "/updateGeometry",
                            geom.toString());
                }else{
                    httpPost(mIncidentUrl + "(" + incident.getServerId() + ")" + "/updateGeometry",
                            "null");
                }

                if (response != null && !response.isEmpty()) {
                    if(response.equals("Patched successfully")) {
                        ContentValues values = new ContentValues();
                        values.put("syncStatus", "uploaded");

                        IncidentProcessor cp = new IncidentProcessor(mContext);
                        cp.update(incident.getId(), values);
                    }
                }

            } catch (NetworkSyncException e) {
                IncidentProcessor cp = new IncidentProcessor(mContext);
                cp.handleFinalSyncException(incident.getId());
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Used to delete Incidents from the server that have been deleted locally.
     * @param deletes List of Incidents to delete from server.
     */
    public List<Long> deleteIncidents(List<IdMap> deletes) throws IOException{
        // Delegates to the shared deleteEntities with the incident endpoint and returns its list
        // as is.
        return super.deleteEntities(deletes, mIncidentUrl);
    }

    /**
     * Sets status of discarded Incident. Posted to Workflow controller with messageId
     * and stepId.
     * @param discards List of discarded Incidents
     */
    public List<Long> discardedIncident(List<IdMap> discards, Long userId) throws IOException{
        List<Long> discarded = new ArrayList<>();

        // Returns the local ids to treat as discarded. An entry with server id 0 has no server
        // record, so no request is sent but its id is still returned. An entry whose request
        // throws is left out, and the workflow response itself is not checked.
        for (IdMap map : discards) {
            try {
                if(map.getServerId() != 0) {
                    JSONObject data = new JSONObject();
                    // Sends a body such as {"messageId":512,"stepId":3}.
                    data.put("messageId", map.getServerId()).put("stepId", 3);
                    httpPost(mWorkFlowUrl, data.toString());
                }

                discarded.add(map.getId());

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return discarded;
    }


    /**
     * Posts the image to the server. It is posted relative to the created report.
     * @param incident of type Incident with the image that needs to be posted to the server.
     * @throws IOException
     */
    public Long postImage(Incident incident) throws IOException{
        ContentValues values = new ContentValues();
        // Location fields are sent as strings only when latitude or longitude is set, so altitude
        // or accuracy alone are never sent.
        if(incident.getLatitude() != null || incident.getLongitude() != null) {
            if (incident.getLatitude() != null) values.put("latitude", incident.getLatitude().toString());
            if (incident.getLongitude() != null) values.put("longitude", incident.getLongitude().toString());
            if (incident.getAltitude() != null) values.put("altitude", incident.getAltitude().toString());
            if (incident.getAccuracy() != null) values.put("accuracy", incident.getAccuracy().toString());
        }
        // rootMessageId links the uploaded picture to the incident's server record, so the
        // incident must already have a server id.
        values.put("rootMessageId", incident.getServerId().toString());
        Uri picUri = Uri.parse(incident.getPicUrl());
        try{
            String response = httpMediaPost(mCommentUrl, picUri, values);
            Log.d(TAG,"Comment POST response: " + response);
            // The response must be the new comment id as a number. Any failure, including
            // NumberFormatException or an OutOfMemoryError while sending the image, is logged and
            // null is returned.
            return Long.parseLong(response);
        }catch (NetworkSyncException e){
            IncidentProcessor cp = new IncidentProcessor(mContext);
            cp.handleFinalSyncException(incident.getId());
            ThrowableExtension.printStackTrace(e);
        } catch(Exception | OutOfMemoryError e){
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }


    //Gets a message by its message id
    public Incident getMessage(Long messageId){
        Incident newIncident = null;
        // Uses the /api/message endpoint instead of /api/incident; returns null when the body is
        // empty or any exception occurs.
        String url = mAccountHelper.getBaseUrl() + "/api/message/" + messageId.toString();
        try {
            String response = httpGet(url);
            if (!response.isEmpty()) {
                JSONObject jsonMessage = new JSONObject(response);
                newIncident = new Incident();
                newIncident.loadJson(jsonMessage);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return newIncident;
    }

    //Gets the region of a lat/lng point from the API
    public String getRegion(float lat, float lng){
        String regionName = "";
        // Floats are appended with Java's default formatting: lat -25.75f and lng 28.2f give
        // ?latitude=-25.75&longitude=28.2.
        String url = mAccountHelper.getBaseUrl() + "/api/region/find?latitude=" + lat + "&longitude=" + lng;
        try {
            String response = httpGet(url);
            // An empty body or the literal text null means no region, and the empty string is
            // returned, as it is on any exception.
            if (!response.isEmpty() && !response.equals("null")){
                JSONObject regionObject = new JSONObject(response);
                regionName = regionObject.getString("name");
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return regionName;
    }


}
