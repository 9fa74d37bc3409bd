/*
 * Holds a name, a snapshot of device build properties and a list of regex variables, all compared
 * by value. All three fields are final, but the variable list is kept exactly as passed in rather
 * than copied. defaultInstance pairs an empty name and an empty list with the shared BuildInfo
 * default, which is read once from android.os.Build. BuildInfo instances come only from its
 * Builder, whose setters return the builder so calls can be chained before build(). Variable sorts
 * by an index that it never exposes.
 */
package ru.pelraro.mailbox.content;

import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class Distributor {

    private final String mName;
    private final BuildInfo mBuildInfo;
    /**
     * The same list object is returned by getVariablies, so changes made to it by whoever created
     * it show through this instance.
     */
    private final List<Variable> mVariable;

    public Distributor(String name, BuildInfo buildInfo, List<Variable> variablies) {
        mName = name;
        mBuildInfo = buildInfo;
        mVariable = variablies;
    }

    /**
     * Creates a new Distributor on each call but reuses the single BuildInfo default;
     * Collections.emptyList() is immutable, so adding variables to the result throws.
     */
    public static Distributor defaultInstance() {
        return new Distributor("", BuildInfo.defaultInstance(), Collections.<Variable>emptyList());
    }

    public String getName() {
        return mName;
    }

    public BuildInfo getBuildInfo() {
        return mBuildInfo;
    }

    public List<Variable> getVariablies() {
        return mVariable;
    }

    @Override
    public String toString() {
        return "Distributor{" +
                "mName='" + mName + '\'' +
                ", mBuildInfo=" + mBuildInfo +
                ", mVariable=" + mVariable +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Distributor)) {
            return false;
        }

        Distributor that = (Distributor) o;

        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }
        if (mBuildInfo != null ? !mBuildInfo.equals(that.mBuildInfo) : that.mBuildInfo != null) {
            return false;
        }
        return mVariable != null ? mVariable.equals(that.mVariable) : that.mVariable == null;

    }

    @Override
    public int hashCode() {
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mBuildInfo != null ? mBuildInfo.hashCode() : 0);
        result = 31 * result + (mVariable != null ? mVariable.hashCode() : 0);
        return result;
    }

    /**
     * A named regex with a position; ordering uses only mIndex, while equality and hashing use
     * only the name and the regex.
     */
    public static final class Variable implements Comparable<Variable> {
        private final String mName;
        private final String mRegex;
        /**
         * Read only by compareTo, so it decides sort order and nothing else.
         */
        private final int mIndex;

        public Variable(String name, String regex, int index) {
            mName = name;
            mRegex = regex;
            mIndex = index;
        }

        public String getName() {
            return mName;
        }

        public String getRegex() {
            return mRegex;
        }

        @Override
        public int compareTo(@NonNull Variable another) {
            // Compares rather than subtracts, so the sign stays correct even at int extremes; for
            // example, indexes 2 and 5 give -1, and equal indexes give 0.
            return mIndex < another.mIndex ?
                    -1 : mIndex == another.mIndex ? 0 : 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Variable)) {
                return false;
            }

            Variable variable = (Variable) o;

            // A null name on both sides counts as a match, and the same null rule applies to the
            // regex below.
            if (mName != null ? !mName.equals(variable.mName) : variable.mName != null) {
                return false;
            }
            return mRegex != null ? mRegex.equals(variable.mRegex) : variable.mRegex == null;

        }

        @Override
        public int hashCode() {
            // Hashes name and regex only, consistent with equals; mIndex takes no part.
            int result = mName != null ? mName.hashCode() : 0;
            result = 31 * result + (mRegex != null ? mRegex.hashCode() : 0);
            return result;
        }
    }

    /**
     * Eleven build properties, all kept as strings and fixed once built.
     */
    @SuppressWarnings("unused")
    public static final class BuildInfo {
        /**
         * Built once when the class initializes. Build.TIME is a long, so it goes through the
         * setTime(long) overload and is stored as its decimal string.
         */
        private static final BuildInfo sDefault = newBuilder()
                .setBoard(Build.BOARD)
                .setBootloader(Build.BOOTLOADER)
                .setBrand(Build.BRAND)
                .setDevice(Build.DEVICE)
                .setFingerprint(Build.FINGERPRINT)
                .setHardware(Build.HARDWARE)
                .setManufacturer(Build.MANUFACTURER)
                .setModel(Build.MODEL)
                .setProduct(Build.PRODUCT)
                .setTime(Build.TIME)
                .setTags(Build.TAGS)
                .build();

        private final String board;
        private final String bootloader;
        private final String brand;
        private final String device;
        private final String fingerprint;
        private final String hardware;
        private final String manufacturer;
        private final String model;
        private final String product;
        private final String tags;
        /**
         * Both setTime overloads end here as a String, so equality and hashing treat time like
         * every other field.
         */
        private final String time;

        private BuildInfo(Builder builder) {
            board = builder.board;
            bootloader = builder.bootloader;
            brand = builder.brand;
            device = builder.device;
            fingerprint = builder.fingerprint;
            hardware = builder.hardware;
            manufacturer = builder.manufacturer;
            model = builder.model;
            product = builder.product;
            tags = builder.tags;
            time = builder.time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BuildInfo)) {
                return false;
            }

            BuildInfo buildInfo = (BuildInfo) o;

            if (board != null && !board.equals(buildInfo.board)) {
                return false;
            }
            if (bootloader != null && !bootloader.equals(buildInfo.bootloader)) {
                return false;
            }
            if (brand != null && !brand.equals(buildInfo.brand)) {
                return false;
            }
            if (device != null && !device.equals(buildInfo.device)) {
                return false;
            }
            if (fingerprint != null && !fingerprint.equals(buildInfo.fingerprint)) {
                return false;
            }
            if (hardware != null && !hardware.equals(buildInfo.hardware)) {
                return false;
            }
            if (manufacturer != null && !manufacturer.equals(buildInfo.manufacturer)) {
                return false;
            }
            if (model != null && !model.equals(buildInfo.model)) {
                return false;
            }
            if (product != null && !product.equals(buildInfo.product)) {
                return false;
            }
            if (tags != null && !tags.equals(buildInfo.tags)) {
                return false;
            }

            // The last check is folded into the return, which is false only when time is non-null
            // and differs.
            return !(time != null && !time.equals(buildInfo.time));
        }

        @Override
        public int hashCode() {
            int result = board != null ? board.hashCode() : 0;
            result = 31 * result + (bootloader != null ? bootloader.hashCode() : 0);
            result = 31 * result + (brand != null ? brand.hashCode() : 0);
            result = 31 * result + (device != null ? device.hashCode() : 0);
            result = 31 * result + (fingerprint != null ? fingerprint.hashCode() : 0);
            result = 31 * result + (hardware != null ? hardware.hashCode() : 0);
            result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
            result = 31 * result + (model != null ? model.hashCode() : 0);
            result = 31 * result + (product != null ? product.hashCode() : 0);
            result = 31 * result + (tags != null ? tags.hashCode() : 0);
            result = 31 * result + (time != null ? time.hashCode() : 0);
            return result;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getBoard() {
            return board;
        }

        public String getBootloader() {
            return bootloader;
        }

        public String getBrand() {
            return brand;
        }

        public String getDevice() {
            return device;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public String getHardware() {
            return hardware;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModel() {
            return model;
        }

        public String getProduct() {
            return product;
        }

        public String getTags() {
            return tags;
        }

        public String getTime() {
            return time;
        }

        public static BuildInfo defaultInstance() {
            return sDefault;
        }

        /**
         * The private constructor means a builder is obtained only through newBuilder(). Any
         * property left unset stays null in the built BuildInfo.
         */
        public static final class Builder {
            private String board;
            private String bootloader;
            private String brand;
            private String device;
            private String fingerprint;
            private String hardware;
            private String manufacturer;
            private String model;
            private String product;
            private String tags;
            private String time;

            private Builder() {
            }

            public Builder setBoard(String board) {
                this.board = board;
                return this;
            }

            public Builder setBootloader(String bootloader) {
                this.bootloader = bootloader;
                return this;
            }

            public Builder setBrand(String brand) {
                this.brand = brand;
                return this;
            }

            public Builder setDevice(String device) {
                this.device = device;
                return this;
            }

            public Builder setFingerprint(String fingerprint) {
                this.fingerprint = fingerprint;
                return this;
            }

            public Builder setHardware(String hardware) {
                this.hardware = hardware;
                return this;
            }

            public Builder setManufacturer(String manufacturer) {
                this.manufacturer = manufacturer;
                return this;
            }

            public Builder setModel(String model) {
                this.model = model;
                return this;
            }

            public Builder setProduct(String product) {
                this.product = product;
                return this;
            }

            public Builder setTags(String tags) {
                this.tags = tags;
                return this;
            }

            public Builder setTime(String time) {
                this.time = time;
                return this;
            }

            public Builder setTime(long time) {
                // For example, 1500000000000L is stored as "1500000000000".
                this.time = String.valueOf(time);
                return this;
            }

            public BuildInfo build() {
                // Each call copies the builder's current values into a new BuildInfo, so later
                // setter calls do not change instances already built.
                return new BuildInfo(this);
            }
        }
    }
}
