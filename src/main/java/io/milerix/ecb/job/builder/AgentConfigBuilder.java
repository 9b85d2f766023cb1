/*
 * Builds an ECBAgentConfig from the ecbAgent section of job params. The agent id, staging
 * directory, encryption flag and endpoint come from that section, and the stored auth_key is
 * decrypted into the password of a fixed agent user.
 */
package io.milerix.ecb.job.builder;

import com.mongodb.BasicDBObject;

import milerix.tools.utils.IWUtil;

import io.milerix.metadata.job.ecb.model.AgentCredentials;
import io.milerix.metadata.job.ecb.model.ECBAgentConfig;

public class AgentConfigBuilder {

    public static ECBAgentConfig build(BasicDBObject params) {
        BasicDBObject agentInfo = (BasicDBObject) params.get("ecbAgent");
        String encryptedPassword = agentInfo.getString("auth_key");
        // The key is stored encrypted and is decrypted here before it goes into the credentials.
        String password = IWUtil.decryptPassword(encryptedPassword);
        // staging_dir defaults to /tmp when absent. Host and port are set empty, so the address is
        // carried only by endpoint.
        ECBAgentConfig ecbAgentConfig = ECBAgentConfig.builder()
                .id(agentInfo.getObjectId("_id").toString())
                .stagingDir(agentInfo.getString("staging_dir", "/tmp"))
                .encryptionEnabled(agentInfo.getBoolean("encrytion_enabled"))
                .host("")
                .port("")
                .endpoint(agentInfo.getString("endpoint"))
                .credentials(AgentCredentials.builder()
                        .user("milerix")
                        .password(password)
                        .build())
                .build();
        return ecbAgentConfig;
    }
}
