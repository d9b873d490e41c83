package com.taltarel.shangkeduo.views.citypicker.picker;

/**
 * 滚轮选择器的设置
 */
public class PickerSettings {

    /**
     * Only this flag survives build(). Blur and auto-dismiss are accepted and ignored.
     */
    private final boolean itemsClickable;

    private PickerSettings(boolean itemsClickable) {
        this.itemsClickable = itemsClickable;
    }

    public boolean isItemsClickable() {
        return itemsClickable;
    }

    public static class PickerSettingsBuilder {

        /**
         * Items are clickable unless this is turned off.
         */
        private boolean itemsClickable = true;

        /**
         * Blurring the screen behind belongs to a sliding panel; this wheel sits in a dialog, so it
         * has nothing to blur.
         */
        public PickerSettingsBuilder withBlur(boolean blur) {
            return this;
        }

        /**
         * The wheel has no panel of its own to dismiss; the dialog around it closes itself.
         */
        public PickerSettingsBuilder withAutoDismiss(boolean autoDismiss) {
            return this;
        }

        public PickerSettingsBuilder withItemsClickable(boolean itemsClickable) {
            this.itemsClickable = itemsClickable;
            return this;
        }

        public PickerSettings build() {
            return new PickerSettings(itemsClickable);
        }
    }
}
