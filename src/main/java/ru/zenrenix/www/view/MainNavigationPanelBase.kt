/*
 * Lays out a horizontal row of equally weighted buttons, one for each Item that the subclass
 * returns, and lets callers recolour a button, change its label or set its badge by id.
 * Construction runs createItems() and then builds the views, and each Item keeps references to its
 * own button and badge. Every id-based method does a linear scan and acts on every item with that
 * id. Colours depend on state: active for the selected id, blink green, disabled, or inactive. The
 * inactive colour is never applied to a disabled button, so its disabled look survives later
 * repaints.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import kotlin.math.roundToInt

abstract class MainNavigationPanelBase : LinearLayout {

    /**
     * The two secondary constructors set only one of the two listeners. button and textBadge stay
     * null until createItem() fills them.
     */
    data class Item(
        var id: Int = 0,
        var text: Int = 0,
        var icon: Int = 0,
        var button: AppCompatButton?,
        var textBadge: TextView?,
        var onClickListener: View.OnClickListener?,
        var onLongClickListener: View.OnLongClickListener?) {

        constructor(id: Int = 0, text: Int = 0, icon: Int = 0, onClickListener: View.OnClickListener) : this(id, text, icon, null, null, onClickListener, null)

        constructor(id: Int = 0, text: Int = 0, icon: Int = 0, onLongClickListener: View.OnLongClickListener) : this(id, text, icon, null, null, null, onLongClickListener)
    }

    /**
     * Null only until create() runs in the constructor, so every method guards against it before
     * scanning.
     */
    protected var items: ArrayList<Item>? = null

    /**
     * Holds the id of the item that counts as current. updateBackground() uses it to choose
     * between the active and inactive colours when a highlight ends.
     */
    var selectedItem: Int = 0

    abstract fun createItems(): ArrayList<Item>

    constructor(context: Context) : super(context) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        create()
    }

    private fun create() {
        items = createItems()
        createItem()
    }

    private fun createItem() {
        // getDimension returns pixels, which is why setTextSize below uses COMPLEX_UNIT_PX;
        // passing the value as sp would scale it twice.
        val textSize = resources.getDimension(Preferences.getMenuNavTextSize())
        val panelBackgroundColorId = Preferences.getPanelBackgroundColor()
        // One params object is shared by every outer cell and every inflated button. A weight of
        // 0.25 for each cell splits the row equally between the items.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0.25f)
        // The theme is set before any inflation so that the inflated badge buttons pick it up.
        context.setTheme(Preferences.getTheme())
        if (items != null) {
            for (item in items!!) {
                val badgeButton = LayoutInflater.from(context).inflate(R.layout.badge_compat_button, this, false)
                badgeButton.setBackgroundResource(panelBackgroundColorId)
                badgeButton.layoutParams = params
                item.textBadge = badgeButton.findViewById(R.id.textCounter)
                item.textBadge!!.visibility = View.GONE

                val button = badgeButton.findViewById<AppCompatButton>(R.id.buttonCounter)
                button.isAllCaps = false
                val padding = button.resources.getDimension(R.dimen.nav_menu_text_padding).roundToInt()
                button.setPadding(padding, padding, padding, padding)
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                button.setSingleLine(true)
                button.setText(item.text)
                // With base and pbase set to 1, the fraction comes back unchanged; for example, a
                // resource of 90% gives a scale of 0.9.
                val scale = button.resources.getFraction(R.fraction.nav_menu_button_scale, 1, 1)
                button.scaleX = scale
                button.scaleY = scale
                button.setOnClickListener(item.onClickListener)
                button.setOnLongClickListener(item.onLongClickListener)
                item.button = button

                val layout = LinearLayout(context)
                layout.setBackgroundResource(panelBackgroundColorId)
                layout.layoutParams = params
                // The wrapping cell gets the same click handler, so a tap around the button, not
                // only on it, triggers the item.
                layout.setOnClickListener(item.onClickListener)

                layout.addView(badgeButton)
                addView(layout)
            }
        }
        // Gives every button its inactive colour and icon tint, because none has been coloured
        // yet.
        makeAllInactive()
    }

    fun setEnabled(id: Int, value: Boolean) {
        if (items != null) {
            for (item in items!!) {
                if (item.id == id) {
                    item.button!!.isEnabled = value
                    if (!value && item.button != null)
                        setDisableButton(item.button!!, item.icon)
                    selectedItem = id
                }
            }
        }
    }

    /**
     * Repaints everything as inactive first, so at most one id shows the active colour afterwards,
     * unless items share an id.
     */
    open fun updateSelectedItem(id: Int) {
        makeAllInactive()
        selectedItem = id

        if (items != null) {
            for (item in items!!) {
                if (item.id == id) {
                    if (item.button != null) {
                        setActiveButton(item.button!!, item.icon)
                    }
                }
            }
        }
    }

    protected fun setTextBadge(id: Int, text: String, visibility: Int) {
        if (items != null) {
            for (item in items!!) {
                if (item.id == id) {
                    if (item.textBadge != null) {
                        item.textBadge!!.text = text
                        item.textBadge!!.visibility = visibility
                    }
                }
            }
        }
    }

    /**
     * Only the label is redrawn here. The new icon is stored and appears the next time the button
     * is recoloured.
     */
    protected fun updateButton(id: Int, text: Int, icon: Int) {
        if (items != null) {
            for (item in items!!) {
                if (item.id == id) {
                    if (item.button != null) {
                        item.text = text
                        item.icon = icon
                        item.button!!.text = Core.getString(text)
                    }
                }
            }
        }
    }

    /**
     * When select is true the button is painted blink green. When it is false the colour it
     * returns to depends on selectedItem, so the current item returns to active and any other item
     * returns to inactive.
     */
    protected fun updateBackground(id: Int, select: Boolean) {
        if (items != null) {
            for (item in items!!) {
                if (item.id == id) {
                    if (item.button != null) {
                        if (select) {
                            setBlinkButton(item.button!!, item.icon)
                        } else {
                            if (selectedItem == id) {
                                setActiveButton(item.button!!, item.icon)
                            } else {
                                setNotActiveButton(item.button!!, item.icon)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun makeAllInactive() {
        if (items != null) {
            for (item in items!!) {
                if (item.button != null) {
                    setNotActiveButton(item.button!!, item.icon)
                }
            }
        }
    }

    private fun setActiveButton(button: AppCompatButton, icon: Int) {
        setColorAndIcon(button, icon, Preferences.getMenuNavActiveButtonColor())
    }

    private fun setBlinkButton(button: AppCompatButton, icon: Int) {
        setColorAndIcon(button, icon, R.color.green_main)
    }

    private fun setNotActiveButton(button: AppCompatButton, icon: Int) {
        // A disabled button keeps the colour that setDisableButton gave it.
        if (button.isEnabled)
            setColorAndIcon(button, icon, Preferences.getMenuNavInactiveButtonColor())
    }

    private fun setDisableButton(button: AppCompatButton, icon: Int) {
        setColorAndIcon(button, icon, Preferences.getDisabledButtonBackgroundColor())
    }

    /**
     * color is a colour resource id. It is resolved through the application context for both the
     * text and the icon tint.
     */
    private fun setColorAndIcon(button: AppCompatButton, icon: Int, color: Int) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, getDrawableTintColored(icon, color), null, null)
        button.setTextColor(ContextCompat.getColor(Core.getApplication(), color))
    }

    private fun getDrawableTintColored(imageId: Int, colorId: Int): Drawable {
        // The drawable is wrapped before tinting so that setTint works on older platform drawables
        // too.
        val drawable = AppCompatResources.getDrawable(context, imageId)
        val wrapped = DrawableCompat.wrap(drawable!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(Core.getApplication(), colorId))
        return wrapped
    }
}
