package com.google.api.services.drive.model;

/** Stand-in for Drive v3's About: the storage quota. */
public class About {
    private StorageQuota storageQuota;

    public StorageQuota getStorageQuota() {
        return storageQuota;
    }

    public About setStorageQuota(StorageQuota storageQuota) {
        this.storageQuota = storageQuota;
        return this;
    }

    /**
     * Only limit and usageInDrive exist here, whereas the real quota also reports usage and
     * usageInDriveTrash.
     */
    public static final class StorageQuota {
        private Long limit;
        private Long usageInDrive;

        public Long getLimit() {
            return limit;
        }

        public StorageQuota setLimit(Long limit) {
            this.limit = limit;
            return this;
        }

        public Long getUsageInDrive() {
            return usageInDrive;
        }

        public StorageQuota setUsageInDrive(Long usageInDrive) {
            this.usageInDrive = usageInDrive;
            return this;
        }
    }
}
