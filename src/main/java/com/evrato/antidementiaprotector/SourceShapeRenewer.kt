/*
 * Shows the shapes to memorize one per second on BADP_SameOrder's source-shape view, keeping
 * progress in IntRefs shared with the caller. After each pass of sourceNumber shapes it counts a
 * cycle; once cycleNumber cycles are done it hides the source area, shows the 3x3 grid with every
 * cell set to pic11, and after screeningSeconds seconds switches to answering and calls
 * renewChoices. Until then it reposts itself through sameOrder.handler.
 */
package com.evrato.antidementiaprotector

import android.view.View
import kotlin.jvm.internal.Ref

class SourceShapeRenewer(
    private val shapeIndex: Ref.IntRef,
    private val sameOrder: BADP_SameOrder,
    private val cycleIndex: Ref.IntRef,
    private val screeningSeconds: Ref.IntRef
) : Runnable {

    override fun run() {
        // Only the first shape of each pass is drawn with the extra argument 1.
        if (shapeIndex.element == 0)
            sameOrder.redrawSourceShape(sameOrder.ivSourceShape, sameOrder.sourceShapeInfos[shapeIndex.element], 1)
        else
            sameOrder.redrawSourceShape(sameOrder.ivSourceShape, sameOrder.sourceShapeInfos[shapeIndex.element])
        shapeIndex.element++

        if (cycleIndex.element >= sameOrder.cycleNumber) {
            sameOrder.llSourceShape.visibility = View.GONE
            sameOrder.llMatrix9.visibility = View.VISIBLE

            sameOrder.ivShape911.setImageResource(R.drawable.pic11)
            sameOrder.ivShape912.setImageResource(R.drawable.pic11)
            sameOrder.ivShape913.setImageResource(R.drawable.pic11)
            sameOrder.ivShape921.setImageResource(R.drawable.pic11)
            sameOrder.ivShape922.setImageResource(R.drawable.pic11)
            sameOrder.ivShape923.setImageResource(R.drawable.pic11)
            sameOrder.ivShape931.setImageResource(R.drawable.pic11)
            sameOrder.ivShape932.setImageResource(R.drawable.pic11)
            sameOrder.ivShape933.setImageResource(R.drawable.pic11)
            sameOrder.handler.postDelayed({
                sameOrder.gameStatus = BADP_SameOrder.GAMESTATUS_ANSWERING
                sameOrder.renewChoices()
            }, screeningSeconds.element*1000L)
        } else {
            if (shapeIndex.element >= sameOrder.sourceNumber) {
                shapeIndex.element = 0
                cycleIndex.element++
            }
            // One second between shapes.
            sameOrder.handler.postDelayed(this, 1000)
        }
    }
}
