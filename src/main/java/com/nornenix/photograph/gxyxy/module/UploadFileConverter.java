/*
 * Lets greenDAO keep a List of UpLoadFileBean in one String column by writing it as JSON with Gson
 * and reading it back.
 */
package com.nornenix.photograph.gxyxy.module;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nornenix.photograph.gxyxy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;

public class UploadFileConverter implements PropertyConverter<List<UpLoadFileBean>,String>{
    private Gson mGson=new Gson();
    @Override
    public List<UpLoadFileBean> convertToEntityProperty(String databaseValue) {
        if (StringUtils.isEmpty(databaseValue)) {
            return null;
        }
        TypeToken<ArrayList<UpLoadFileBean>> listTypeToken = new TypeToken<ArrayList<UpLoadFileBean>>() {
        };
        return mGson.fromJson(databaseValue,listTypeToken.getType());
    }

    @Override
    public String convertToDatabaseValue(List<UpLoadFileBean> entityProperty) {
        // An empty list is saved as null rather than as a JSON empty array, so after a round trip
        // the entity does not get an empty list back.
        if(entityProperty==null || entityProperty.size()==0){
            return null;
        }else {
            return mGson.toJson(entityProperty);
        }
    }


}
