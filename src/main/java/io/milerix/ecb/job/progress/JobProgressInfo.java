package io.milerix.ecb.job.progress;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Progress of a data job as the ECB agent reports it, one EntityInfo per entity id.
 */
@Data
public class JobProgressInfo {
    private Map<String, EntityInfo> entityInfos = new HashMap<>();
}
