/*
 * Builds a PlayListDefinition from a JSON item whose values sit under "$" keys. The name, uid,
 * creationDate, owner and type objects are read with getJSONObject, which throws JSONException
 * when a key is missing. The mimeTypeRegex, msisdn, email and expired objects are read with
 * optJSONObject and are skipped when absent.
 */
package com.ixvoza.cloud.service.content.model;

import com.ixvoza.cloud.model.PlayListDefinition;
import com.ixvoza.cloud.utils.DateUtils2;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemParser {


    /**
     * The local revision is set to the given folder entry ID, not to a value from the JSON.
     */
    public static PlayListDefinition parse(JSONObject json,long folderEntryId) throws ParseException, JSONException {

        PlayListDefinition model = new PlayListDefinition();

        model.setLocalRevision(folderEntryId);

        JSONObject name=json.getJSONObject("name");
        if(name!=null){
            model.setName(name.getString("$"));
        }
        JSONObject uid=json.getJSONObject("uid");
        if(uid!=null){
            model.setUid(uid.getString("$"));
        }
        JSONObject creationDate=json.getJSONObject("creationDate");

        if(creationDate!=null){
            String value=creationDate.getString("$");
            if(value!=null){
                // The creation date must be ISO-formatted; it is stored as epoch milliseconds, and
                // a bad format throws ParseException.
                model.setCreationDate(DateUtils2.parseIsoDate(value).getTime());
            }
        }
        JSONObject owner=json.getJSONObject("owner");
        if(owner!=null){
            model.setOwner(owner.optString("$"));
        }

        JSONObject mimeTypeRegex=json.optJSONObject("mimeTypeRegex");
        if(mimeTypeRegex!=null){
            model.setTypeRegex(mimeTypeRegex.optString("$"));
        }

        JSONObject type=json.getJSONObject("type");
        if(type!=null){
            model.setType(type.getString("$"));
        }
        JSONObject msisdn=json.optJSONObject("msisdn");

        if(msisdn!=null){
            model.setMsisdn(msisdn.optString("$"));
        }

        JSONObject email=json.optJSONObject("email");
        if(email!=null){
            model.setEmail(email.optString("$"));
        }

        JSONObject expired=json.optJSONObject("expired");
        if(expired!=null){
            // optBoolean returns false when "$" is missing or not a boolean.
            model.setExpired(expired.optBoolean("$"));
        }

        return model;

    }


}
