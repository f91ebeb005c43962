// Stand-in for the host platform's metadata service: entity types from the metadata files (host.Metadata).
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.type(entity);
    }
}
