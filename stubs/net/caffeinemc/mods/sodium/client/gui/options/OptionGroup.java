// Stand-in for Sodium's older options API: a group of options on a page.
package net.caffeinemc.mods.sodium.client.gui.options;

import java.util.ArrayList;
import java.util.List;

public class OptionGroup {
    private final List<Option<?>> options;

    private OptionGroup(List<Option<?>> options) {
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public List<Option<?>> getOptions() {
        return options;
    }

    public static final class Builder {
        private final List<Option<?>> options = new ArrayList<>();

        public Builder add(Option<?> option) {
            options.add(option);
            return this;
        }

        /**
         * A builder with no options builds an empty group here; Sodium's build() throws instead.
         */
        public OptionGroup build() {
            return new OptionGroup(List.copyOf(options));
        }
    }
}
