package com.zalnelin.MA

import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout
import kotlin.math.abs

// Gesto de "voltar" por deslize pra direita: dispara quando o dedo anda mais de
// 56dp pra direita e mais na horizontal que na vertical. Um tap ou um scroll
// vertical não disparam.
// Observamos o toque no DISPATCH (roda antes dos filhos, inclusive de um
// ScrollView que poderia "roubar" o toque), sem consumir o movimento.
class SwipeLinearLayout(context: Context) : LinearLayout(context) {
    /** Chamado num swipe pra direita. */
    var onSwipeRight: (() -> Unit)? = null
    private var downX = 0f
    private var downY = 0f
    private var swipeFired = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (onSwipeRight != null) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; swipeFired = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // Example: at density 2 the threshold is 112px, so a 120px rightward move
                    // fires only if |dy| is under 96px. swipeFired limits it to one call per
                    // gesture.
                    if (!swipeFired && dx > 56f * resources.displayMetrics.density && dx > abs(dy) * 1.25f) {
                        swipeFired = true
                        onSwipeRight?.invoke()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // Checked again on UP in case the last MOVE fell short of the threshold.
                    if (!swipeFired && dx > 56f * resources.displayMetrics.density && dx > abs(dy) * 1.25f) {
                        swipeFired = true
                        onSwipeRight?.invoke()
                    }
                    // Reset on UP and CANCEL so the next gesture can fire again.
                    swipeFired = false
                }
                MotionEvent.ACTION_CANCEL -> swipeFired = false
            }
        }
        // Passa pra baixo normalmente (cliques/scroll seguem funcionando).
        return super.dispatchTouchEvent(ev)
    }

    // Só registra o ponto inicial do toque; a decisão fica no dispatch.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (onSwipeRight == null) return super.onInterceptTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) { downX = ev.x; downY = ev.y }
        return false // não intercepta pra ninguém (filhos recebem, decidimos no dispatch)
    }
}
