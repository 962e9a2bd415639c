package com.renribex.about.util;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Every property, the child list included, lives in one EnumMap keyed by Field; NAME is set on
 * construction and the Children list is created on first use.
 */
public class AboutItem {

    /**
     * List of properties that can be assigned to this item among with data type.
     * <ul>
     *     <li>NAME: String value</li>
     *     <li>CHILDREN: AboutItem items that should be added to this item as children</li>
     *     <li>TEXT_COLOR: Integer See Android Color class definitions</li>
     *     <li>TEXT_SIZE: Float See TypedValue definitions (this is same what is passed to setTextSize(float))</li>
     *     <li>TEXT_SCALE: Float A percentage to scale the TextView by. (This is the same a what is passed to setTextScaleX(float))</li>
     *     <li>TEXT_UNIT: Integer See TypedValue definitions. If this is set, TEXT_SIZE will use this when setting TextSize.</li>
     *     <li>TYPE_FACE: Integer Android Typeface.BOLD, Typeface.ITALIC, etc...</li>
     *     <li>BACKGROUND_COLOR: Integer Android Color.</li>
     * </ul>
     */
    public enum Field {
        /**
         * Values are untyped: each must have the type listed above, since AboutItemsAdapter casts
         * them and a mismatch throws ClassCastException while rendering.
         */
        NAME, CHILDREN, TEXT_COLOR, TEXT_SIZE, TEXT_SCALE, TEXT_UNIT,
                TYPE_FACE, BACKGROUND_COLOR
    }

    /**
     * A collection of all the fields that describe this item.
     */
    private EnumMap<Field, Object> properties = new EnumMap<>(Field.class);

    /**
     * Create a new AboutItem and set its Name properties to the
     * provided name.
     * @param name The name of the AboutItem when displayed.
     */
    public AboutItem(String name) {
        //store the display name
        properties.put(Field.NAME, name);
    }

    /**
     * Determine if a particular Field has been assigned a value.
     * @param field The Field to search for within this item.
     * @return TRUE if the AboutItem has the given Field assigned, FALSE otherwise.
     */
    public boolean has(Field field) {
        // has(CHILDREN) becomes true as soon as any child method runs, even getChildCount on an
        // item that never had children.
        return properties.containsKey(field);
    }

    /**
     * Store a property value into this object that corresponds to the field.
     * (Note, this may result in a Runtime exception if the data type for the
     *  value does not match what is expected for the sought Field object type.)
     * @param field The field to put a value into.
     * @param value The value to assign to this field.
     * @return The value previously assigned to the field (if any).
     */
    public Object set(Field field, Object value) {
        // Setting CHILDREN to something other than an ArrayList makes every child method throw
        // ClassCastException; setting it to null keeps the key, so they throw
        // NullPointerException.
        return properties.put(field, value);
    }

    /**
     * Remove a given Field value from this Item (if it has one), which will
     * also return the value (if there is any).
     * @param field The field to remove.
     * @return The value previously assigned to field (if any).
     */
    public Object remove(Field field) {
        // remove(Field.CHILDREN) drops all children at once; the next child call starts a new
        // empty list.
        return properties.remove(field);
    }

    /**
     * Retrieve a particular field from this AboutItem (if available).
     * @param field The field to retrieve from the item.
     * @return The field (as an Object) that was previously assigned
     */
    public Object get(Field field) {
        return properties.get(field);
    }

    /**
     * Will add the child item to this list as another (nested) item, these
     * will be depicted as the Children of this item.
     * @param item The item to 'add' as a child to this list.
     * @return TRUE if the item was added to the Children list, FALSE otherwise.
     */
    public boolean add(AboutItem item) {
        return getChildList().add(item);
    }

    /**
     * Explicitly remove a child from this item, if that child is in fact
     * contained in the Children list.
     * @param item The item to remove from Children list.
     * @return TRUE if the item was removed from the list, FALSE otherwise.
     */
    public boolean remove(AboutItem item) {
        // AboutItem does not override equals, so only the same instance is removed, not another
        // item with the same name.
        return getChildList().remove(item);
    }

    /**
     * Remove a child from this Item's Children list at the given
     * index.
     * @param index The index (if any) of the item to remove from the Children list.
     * @return The item (as an AboutItem) that was removed.
     */
    public AboutItem remove(int index) {
        // An index outside 0..getChildCount()-1 throws IndexOutOfBoundsException; getChild behaves
        // the same.
        return getChildList().remove(index);
    }

    /**
     * Retrieve the number of children items for this list.
     * @return The number of Children items for this AboutItem.
     */
    public int getChildCount() {
        return getChildList().size();
    }

    /**
     * Retrieve an explicit child from this AboutItem (Children list).
     * @param index The index of the child item to retrieve.
     * @return The Child item (as an AboutItem) found at index (if any).
     */
    public AboutItem getChild(int index) {
        return getChildList().get(index);
    }

    /**
     * Internal utility method used to ensure proper child list handling for
     * Item Add, Remove, and etc...
     * @return The Children list for this Item.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<AboutItem> getChildList() {
        //first check for children fields
        if (!properties.containsKey(Field.CHILDREN)) {
            //need to initialize it now.
            properties.put(Field.CHILDREN, new ArrayList<AboutItem>());
        }
        //finally retrieve the Children list (will not be null at this point)
        return (ArrayList<AboutItem>) properties.get(Field.CHILDREN);
    }

    /**
     * Retrieve the name/display text for this item.
     * @return The AboutItem.Field.NAME property of this object.
     */
    @Override
    public String toString() {
        // Requires NAME: after remove(Field.NAME), or with a null name, this throws
        // NullPointerException, and the adapter calls it for every row.
        return get(Field.NAME).toString();
    }
}
