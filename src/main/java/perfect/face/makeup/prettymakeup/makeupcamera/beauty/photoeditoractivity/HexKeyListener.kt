/*
 * Restricts text input to the hexadecimal digits 0-9, a-f and A-F, with a plain text input type
 * and no suggestions.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.text.InputType
import android.text.method.NumberKeyListener

class HexKeyListener : NumberKeyListener() {
    override fun getAcceptedChars(): CharArray {
        return "0123456789abcdefABCDEF".toCharArray()
    }

    override fun getInputType(): Int {
        return InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }
}
