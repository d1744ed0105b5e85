/*
 * Describes one video recording request: output file, quality, size limit and duration limit.
 * Instances are made only through the nested Builder, whose setters each write one field on a
 * single shared instance and return the builder so calls can be chained. Fields not set keep their
 * defaults: CamcorderProfile.QUALITY_HIGH for quality and 0 for both limits.
 */
package com.evrevio.camera;

import android.media.CamcorderProfile;

import java.io.File;

public class VideoTransaction {
    File outputPath;
    int quality = CamcorderProfile.QUALITY_HIGH;
    int sizeLimit = 0;
    int durationLimit = 0;

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private VideoTransaction() {}

    public File getOutputPath() { return outputPath; }
    public int getQuality() { return quality; }
    public int getSizeLimit() { return sizeLimit; }
    public int getDurationLimit() { return durationLimit; }

    public static class Builder {
        /**
         * The builder changes this one object, and build returns it as is. Setter calls made after
         * build therefore still change the returned transaction, and a second build returns the
         * same object.
         */
        VideoTransaction result = new VideoTransaction();

        public VideoTransaction build() {
            return result;
        }

        public VideoTransaction.Builder to(File outputPath) {
            result.outputPath = outputPath;
            return this;
        }

        public VideoTransaction.Builder quality(int quality) {
            result.quality = quality;
            return this;
        }

        public VideoTransaction.Builder sizeLimit(int sizeLimit) {
            result.sizeLimit = sizeLimit;
            return this;
        }

        public VideoTransaction.Builder durationLimit(int durationLimit) {
            result.durationLimit = durationLimit;
            return this;
        }
    }
}
