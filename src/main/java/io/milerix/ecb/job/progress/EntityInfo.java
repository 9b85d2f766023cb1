package io.milerix.ecb.job.progress;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Progress of one entity (a table or a directory): its extract stage counts tasks, its publish
 * stage counts bytes, and each stage has a weight in the entity's progress.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EntityInfo {
    private String entityId;
    private ExtractStage extractStage;
    private PublishStage publishStage;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExtractStage {
        private double weight;
        private long numTasksCompleted;
        private long totalNumTasks;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PublishStage {
        private double weight;
        private long bytesTransferred;
        private long totalBytes;
    }
}
