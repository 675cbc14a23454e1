/*
 * A news item read from a JSON object, where any missing key becomes an empty string, so no field
 * is null after construction. toJson writes back every public String field by reflection under its
 * own field name, so a new public String field is written out automatically but must also be read
 * in the constructor to round-trip.
 */
package com.melvovio.app.modules.news;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedObject {

    public String id, date, title, content, imageurl, source, subtype, url, authorName, authorImage,loggingPath;


    public FeedObject(JSONObject jobj) {


         id = jobj.optString("id","");
         date = jobj.optString("date","");
         title = jobj.optString("title","");
         content = jobj.optString("content","");
         imageurl = jobj.optString("imageurl","");
         source = jobj.optString("source","");
         subtype = jobj.optString("subtype","");
         url = jobj.optString("url","");
         authorName = jobj.optString("authorName","");
         authorImage = jobj.optString("authorImage","");
        loggingPath = jobj.optString("loggingPath","");



    }

    public String toJson() {
        JSONObject jo = new JSONObject();
        // getFields returns only public fields, including inherited ones; fields of other types
        // are passed over.
        for (Field f : this.getClass().getFields()) {
            if(f.getType() == String.class) {
                try {
                    jo.put(f.getName(), f.get(this));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }


        }

        return jo.toString();
    }





}
