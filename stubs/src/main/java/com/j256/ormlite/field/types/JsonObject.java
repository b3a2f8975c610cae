// Stand-in for the JSON_OBJECT field type of the modified ORMLite the project was built against
// (outside code, not available here; the served ORMLite 5.1 has no such type): the marker that a
// class is stored in its column as JSON text (see JsonObjectType).
package com.j256.ormlite.field.types;

/**
 * Marks a class whose instances a database field keeps as JSON text through JsonObjectType.
 */
public interface JsonObject {
}
