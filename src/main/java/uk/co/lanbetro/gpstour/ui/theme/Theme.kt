/*
 * Holds a shared app configuration of colour strings and applies it to Android views: a custom
 * toolbar, a bottom navigation bar, image buttons and switches. readConfig must run first, because
 * themeFakeToolbar, themeBottomBar and themeSwitch return without changing anything while config
 * is null. Colour strings are parsed by color, which accepts hex with or without a leading "#".
 * generateColorStateList turns them into state lists, darkening the normal colour when no pressed
 * colour is given.
 */
package uk.co.lanbetro.gpstour.ui.theme

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import uk.co.lanbetro.gpstour.model.AppConfiguration
import kotlin.math.roundToInt

object Theme {

    /**
     * Shared by every caller of this object and stays null until readConfig sets it.
     */
    var config: AppConfiguration? = null

    fun readConfig(config: AppConfiguration) {
        this.config = config
    }

    fun themeFakeToolbar(
        bar: LinearLayout,
        labels: List<TextView>,
        buttons: List<ImageButton>
    ) {
        // If either the text or the icon colour is missing, nothing is themed, not even the
        // background. A missing background colour on its own only skips the background.
        val themeNavBarTextColor = config?.themeNavBarTextColor ?: return
        val themeNavBarIconTintColor = config?.themeNavBarIconTintColor ?: return

        applyBackgroundColor(bar, config?.themeNavBarBackgroundColor)

        labels.forEach {
            it.setTextColor(color(themeNavBarTextColor))
        }

        buttons.forEach {
            themeButton(it, themeNavBarIconTintColor, null)
        }

    }

    fun themeBottomBar(bar: BottomNavigationView){

        // All five tab bar colours are required, so one missing value leaves the bar untouched.
        val themeTabBarBackgroundColor = config?.themeTabBarBackgroundColor ?: return
        val themeTabBarSelectedIconTextColor = config?.themeTabBarSelectedIconTextColor ?: return
        val themeTabBarUnselectedIconTextColor = config?.themeTabBarUnselectedIconTextColor ?: return
        val themeTabBarSelectedIconColor = config?.themeTabBarSelectedIconColor ?: return
        val themeTabBarUnselectedIconColor = config?.themeTabBarUnselectedIconColor ?: return

        bar.apply {
            // Set the background colour
            this.background = ColorDrawable(color(themeTabBarBackgroundColor))

            // Each item also gets its own background in the same colour as the bar.
            this.itemBackground = ColorDrawable(color(themeTabBarBackgroundColor))

            // Set the text colour
            this.setItemTextColor(
                generateColorStateList(
                    themeTabBarUnselectedIconTextColor,
                    themeTabBarSelectedIconTextColor
                )
            )

            // Set the icon colour
            this.itemIconTintList = generateColorStateList(themeTabBarUnselectedIconColor, themeTabBarSelectedIconColor)
        }

    }



    /**
     * A null normal colour leaves the button unchanged. A null touched colour makes the pressed
     * colour a darkened copy of normal.
     */
    fun themeButton(button: ImageButton, normal: String?, touched: String?){
        normal ?: return

        button.imageTintList = generateColorStateList(normal, touched)
    }


    fun themeSwitch(switch: SwitchCompat){
        val switchColour = config?.themeSwitchOnColor ?: return
        val switchOffColour = config?.themeSwitchOffColor ?: return
        val thumbColour = config?.themeSwitchThumbColor ?: return

        switch.apply {
            trackTintList = generateColorStateList(switchOffColour, switchColour)
            // Passing the same non-null colour twice gives the thumb one colour in every state,
            // with no darkening.
            thumbTintList = generateColorStateList(thumbColour, thumbColour)
        }
    }



    /**
     * A negative attribute in a state set matches views that lack that state.
     */
    private fun stateIntArray(state: Int) = IntArray(1) { state }

    fun generateColorStateList(normal: String, touched: String?): ColorStateList {

        // Use the provided colour to set the touch  if there is one
        // Otherwise modify the colour by 20%
        val modifiedColour = touched?.let { color(it) } ?: modifyColor(color(normal), 0.80f)

        // States are matched in order and the first match wins. A checked view therefore gets the
        // modified colour even when it is not pressed. For example, normal "FF8040" with no
        // touched colour gives a modified RGB of (204, 102, 51).
        return ColorStateList(
            // Create an array of states supported
            arrayOf(
                // Checked state
                stateIntArray(android.R.attr.state_checked),
                // Not pressed state
                stateIntArray(-android.R.attr.state_pressed),
                // Pressed state
                stateIntArray(android.R.attr.state_pressed)
            ),
            // Create an array of colours to relate to the state array
            intArrayOf(
                modifiedColour,
                color(normal),
                modifiedColour
            )
        )
    }


    fun applyBackgroundColor(view: View, colorString: String?) {
        colorString ?: return

        view.setBackgroundColor(color(colorString))
    }

    /**
     * "FF0000" becomes "#FF0000". Color.parseColor throws IllegalArgumentException on an
     * unparseable string, and that exception reaches the caller.
     */
    fun color(colorString: String): Int =
            if (!colorString.startsWith("#")) {
                Color.parseColor("#$colorString")
            } else {
                Color.parseColor(colorString)
            }

    /**
     * Each RGB channel is multiplied by factor and rounded, while alpha is kept. The 255 cap only
     * matters when factor is above 1.
     */
    private fun modifyColor(color: Int, factor: Float): Int {
        val red = (Color.red(color) * factor).roundToInt()
        val green = (Color.green(color) * factor).roundToInt()
        val blue = (Color.blue(color) * factor).roundToInt()

        val alpha = Color.alpha(color)
        return Color.argb(
            alpha,
            red.coerceAtMost(255),
            green.coerceAtMost(255),
            blue.coerceAtMost(255)
        )
    }

}
