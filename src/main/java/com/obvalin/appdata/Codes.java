package com.obvalin.appdata;

/**
 * Status codes the server answers with besides 200 (success).
 */
public class Codes {

    public enum StatusCode {
        INVALID_ACCESS_TOKEN(101),
        TASK_DELETED(410);

        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Returns null for a status that has no constant here.
         */
        public static StatusCode get(int status) {
            // Scans in declaration order, so if two constants ever shared a code, the one declared
            // first would be returned.
            for (StatusCode code : values()) {
                if (code.statusCode == status) {
                    return code;
                }
            }
            return null;
        }
    }
}
