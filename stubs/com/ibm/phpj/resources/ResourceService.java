/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.phpj.streams.FileStreamType;
import com.ibm.phpj.streams.StreamContext;

/** The resource types and the stream-type registry: a URL "scheme://..." opens with its scheme type. */
public class ResourceService {
    private final Map<String, FileStreamType> streamTypes = new ConcurrentHashMap<String, FileStreamType>();
    private final Map<String, ResourceType> resourceTypes = new ConcurrentHashMap<String, ResourceType>();

    public void registerFileStreamType(FileStreamType type) {
        streamTypes.put(type.getSchemeName().toLowerCase(), type);
    }

    public FileStreamType getFileStreamType(String scheme) {
        return streamTypes.get(scheme.toLowerCase());
    }

    public ResourceType getResourceType(String name) {
        return resourceTypes.computeIfAbsent(name, ResourceType::new);
    }

    public Resource createStreamContext(boolean persistent) {
        return new Resource(new StreamContext());
    }
}
