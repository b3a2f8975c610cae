// Stand-in for the JSON_OBJECT field type of the modified ORMLite the project was built against
// (outside code, not available here; the served ORMLite 5.1 has no such type): a persister that
// keeps a JsonObject field as JSON text and reads it back into the field's declared class.
package com.j256.ormlite.field.types;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;

/**
 * Use with {@code @DatabaseField(persisterClass = JsonObjectType.class)} on a field whose type
 * implements JsonObject. A null field is stored as NULL and read back as null.
 */
public class JsonObjectType extends StringType {

    private static final JsonObjectType singleton = new JsonObjectType();

    /**
     * ORMLite looks this method up by name on a persisterClass.
     */
    public static JsonObjectType getSingleton() {
        return singleton;
    }

    private JsonObjectType() {
        super(SqlType.STRING, new Class<?>[] { JsonObject.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return javaObject == null ? null : JSON.toJSONString(javaObject);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return sqlArg == null ? null : JSON.parseObject((String) sqlArg, fieldType.getType());
    }
}
