/*
 * Builds a row of navigation buttons from items a subclass supplies, and repaints each one by
 * state. Every constructor runs create(), which takes the list from createItems(), inflates one
 * badge button per item, wraps it in a LinearLayout cell and adds that cell to this panel. Each
 * Item then holds its SimpleButton and badge TextView, so later calls find a button by Item.id and
 * recolor it through setColorAndIcon. selectedItem holds the id drawn as active; makeAllInactive,
 * updateSelectedItem and updateBackground read or change it.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import kotlin.math.roundToInt

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R

abstract class CommonNavigationPanel : LinearLayout {
    /**
     * Null only until create() runs in the constructor; every method still checks it before
     * looping.
     */
    protected var items: ArrayList<Item>? = null
    /**
     * An Item.id, not a list index, of the item drawn as active; subclasses may set it inside
     * createItems.
     */
    var selectedItem = 0

    constructor(context: Context) : super(context) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        create()
    }

    /**
     * createItems() is called from the base constructor, so it runs before any subclass property
     * initializers.
     */
    private fun create() {
        items = createItems()
        createItem()
    }

    private fun createItem() {
        val fontSize = resources.getDimension(Preferences.getMenuNavTextSize())
        val colorDrawable: Int = Preferences.getPanelBackgroundColor()
        // One LayoutParams object with equal weight is shared by every badge button and cell, so
        // the cells split the panel evenly.
        val params = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0.25f
        )

        // The theme is set on the context before inflating, so the inflated buttons resolve their
        // attributes against the preferred theme.
        context.setTheme(Preferences.getTheme())

        if (items != null)
            for (item in items!!) {
                val badgeButton =
                    LayoutInflater.from(context).inflate(R.layout.badge_simple_button, this, false)

                badgeButton.setBackgroundResource(colorDrawable)
                badgeButton.layoutParams = params

                item.textBadge = badgeButton.findViewById(R.id.textCounter)
                item.textBadge!!.visibility = View.GONE

                val button = badgeButton.findViewById<SimpleButton>(R.id.buttonCounter)
                button.isAllCaps = false
                val padding = button.resources.getDimension(R.dimen.nav_menu_text_padding).roundToInt()
                button.setPadding(padding, padding, padding, padding)
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
                button.isSingleLine = true
                button.setText(item.text)
                button.setFlagTopPadding(false)
                // With base and parent base both 1, the fraction comes back unchanged; for
                // example, 90% scales the button to 0.9 on both axes.
                val buttonScale = button.resources.getFraction(R.fraction.nav_menu_button_scale, 1, 1)
                button.scaleX = buttonScale
                button.scaleY = buttonScale
                button.setOnClickListener(item.onClickListener)
                button.setOnLongClickListener(item.onLongClickListener)
                item.button = button

                // The cell gets the same click listener, so a tap on the space around the button
                // acts like a tap on it; long clicks are set only on the button.
                val linearLayout = LinearLayout(context)
                linearLayout.setBackgroundResource(colorDrawable)
                linearLayout.layoutParams = params
                linearLayout.setOnClickListener(item.onClickListener)
                linearLayout.addView(badgeButton)

                addView(linearLayout)
            }

        // Paints every enabled button in the inactive color; nothing is shown active until
        // updateSelectedItem runs.
        this.makeAllInactive()
    }

    abstract fun createItems(): ArrayList<Item>

    /**
     * Disabling also paints the button in the disabled color, which setNotActiveButton later
     * leaves alone; enabling or disabling, the id becomes selectedItem.
     */
    fun setEnabled(id: Int, value: Boolean) {
        if (items != null)
            for (item in items!!) {
                if (item.id == id) {
                    item.button!!.isEnabled = value
                    if (!value && item.button != null)
                        this.setDisableButton(item.button!!, item.icon)
                    this.selectedItem = id
                }
            }
    }

    /**
     * Repaints enabled buttons as inactive, then paints the one whose id equals idx as active; an
     * idx that matches no item leaves all of them inactive but is still stored.
     */
    open fun updateSelectedItem(idx: Int) {
        makeAllInactive()

        selectedItem = idx

        if (items!=null) {
            for (item in items!!)
                if (item.id == idx && item.button != null) {
                    this.setActiveButton(item.button!!, item.icon)
                }
        }
    }

    /**
     * Ids that match no item are ignored.
     */
    protected fun setTextBadge(id: Int, text: String, visibility: Int) {
        if (items!=null) {
            for (item in items!!)
                if (item.id == id && item.textBadge != null) {
                    item.textBadge!!.text = text
                    item.textBadge!!.visibility = visibility
                }
        }
    }

    protected fun updateButton(id: Int, animLongClickView: AnimLongClickView?, visibility: Int) {
        if (items != null) {
            for (item in items!!) {
                if (item.id == id && item.button != null) {
                    item.button!!.visibility = visibility
                    if (animLongClickView != null) item.button!!.setAnimView(animLongClickView)
                }
            }
        }
    }

    /**
     * The text changes at once, but the new icon is drawn only on the next repaint, such as
     * updateSelectedItem or updateBackground.
     */
    protected fun updateButton(id: Int, stringId: Int, icon: Int) {
        if (this.items!=null) {
            for (item in items!!)
                if (item.id == id && item.button != null) {
                    item.text = stringId
                    item.icon = icon
                    item.button!!.text = Core.getString(stringId)
                }
        }
    }

    /**
     * When select is true, the button is painted in R.color.green_main; when false, it gets the
     * active color if id is selectedItem and the inactive color otherwise.
     */
    protected fun updateBackground(id: Int, select: Boolean) {
        if (this.items!=null) {
            for (item in items!!)
                if (item.id == id && item.button != null) {
                    if (select) this.setBlinkButton(item.button!!, item.icon)
                    else {
                        if (selectedItem == id) this.setActiveButton(item.button!!, item.icon)
                        else this.setNotActiveButton(item.button!!, item.icon)
                    }
                }
        }
    }

    private  fun makeAllInactive(){
        if (this.items!=null) {
            for (item in items!!)
                if (item.button!=null)
                    setNotActiveButton(item.button!!, item.icon)
        }
    }

    private fun setActiveButton(button: SimpleButton, image: Int) {
        setColorAndIcon(button, image, Preferences.getMenuNavActiveButtonColor())
    }

    private fun setBlinkButton(button: SimpleButton, image: Int) {
        setColorAndIcon(button, image, R.color.green_main)
    }

    /**
     * Skips disabled buttons, so they keep the disabled color through makeAllInactive and
     * updateSelectedItem.
     */
    private fun setNotActiveButton(button: SimpleButton, image: Int) {
        if (button.isEnabled) {
            setColorAndIcon(button, image, Preferences.getMenuNavInactiveButtonColor())
        }
    }

    private fun setDisableButton(button: SimpleButton, image: Int) {
        setColorAndIcon(button, image, Preferences.getDisabledButtonBackgroundColor())
    }

    /**
     * color is a color resource id, resolved through the application context for both the top icon
     * tint and the text.
     */
    private fun setColorAndIcon(button: SimpleButton, image: Int, color: Int) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, getDrawableTintColored(image,
                    color),
                null, null)
        button.setTextColor(ContextCompat.getColor(Core.getApplication(), color))
    }

    /**
     * Wrapping with DrawableCompat lets setTint apply across API levels; a drawable id that fails
     * to load throws at the !!.
     */
    private fun getDrawableTintColored(imageId: Int, colorId: Int): Drawable {
        // получаем drawable
        val drawable = AppCompatResources.getDrawable(context, imageId)
        // оборачиваем и красим
        val wrapped = DrawableCompat.wrap(drawable!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(Core.getApplication(), colorId))
        return wrapped
    }

    /**
     * button and textBadge stay null until createItem fills them; the two shorter constructors
     * make an item with only a click or only a long-click listener.
     */
    data class Item(
        var id: Int = 0,
        var text: Int = 0,
        var icon: Int = 0,
        var button: SimpleButton?,
        var textBadge: TextView?,
        var onClickListener: View.OnClickListener?,
        var onLongClickListener: View.OnLongClickListener?
    ) {
        constructor(
            id: Int = 0,
            text: Int = 0,
            icon: Int = 0,
            onClickListener: View.OnClickListener
        ) : this(id, text, icon, null, null, onClickListener, null)

        constructor(
            id: Int = 0,
            text: Int = 0,
            icon: Int = 0,
            onLongClickListener: View.OnLongClickListener
        ) : this(id, text, icon, null, null, null, onLongClickListener)
    }
}
