/*
 * Immutable holder of five int values built through a builder, where each value left unset is -1.
 * The builder offers positional setters and aliases with meaningful names that write the same
 * fields. DEFAULT is a built instance with all five values at -1.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

public class ConfigValues
{
    public static ConfigValues DEFAULT = new ConfigValuesBuilder().build();

    /**
     * These are copied at build time, so changing the builder afterwards does not alter an
     * instance already built.
     */
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;

    private ConfigValues(ConfigValuesBuilder builder)
    {
        first = builder.first;
        second = builder.second;
        third = builder.third;
        fourth = builder.fourth;
        fifth = builder.fifth;
    }

    public static class ConfigValuesBuilder
    {
        // Set default values here.
        private int first = -1;
        private int second = -1;
        private int third = -1;
        private int fourth = -1;
        private int fifth = -1;

        /**
         * The builder can be reused: each build copies its current values into a new instance.
         */
        public ConfigValues build()
        {
            return new ConfigValues(this);
        }

        public ConfigValuesBuilder setFirst(int first)
        {
            this.first = first;
            return this;
        }

        public ConfigValuesBuilder setSecond(int second)
        {
            this.second = second;
            return this;
        }

        public ConfigValuesBuilder setThird(int third)
        {
            this.third = third;
            return this;
        }

        public ConfigValuesBuilder setFourth(int fourth)
        {
            this.fourth = fourth;
            return this;
        }

        public ConfigValuesBuilder setFifth(int fifth)
        {
            this.fifth = fifth;
            return this;
        }

        // The menu callers name the five values by their meaning, in the same order.

        public ConfigValuesBuilder setEntryType(int entryType)
        {
            // Writes the same field as setFirst, so when both are called the later call wins.
            return setFirst(entryType);
        }

        public ConfigValuesBuilder setEntryIndex(int entryIndex)
        {
            return setSecond(entryIndex);
        }

        public ConfigValuesBuilder setEntryItem(int entryItem)
        {
            return setThird(entryItem);
        }

        public ConfigValuesBuilder setFlags(int flags)
        {
            return setFourth(flags);
        }

        public ConfigValuesBuilder setAnalyticsSource(int analyticsSource)
        {
            return setFifth(analyticsSource);
        }
    }
}
