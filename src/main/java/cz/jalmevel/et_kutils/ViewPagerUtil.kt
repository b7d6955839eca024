package cz.jalmevel.et_kutils

import androidx.viewpager.widget.ViewPager

/** Set current vp item to previous */
fun ViewPager.previous() { ViewPagerUtils.previous(this) }

/** Set current vp item to next */
fun ViewPager.next() { ViewPagerUtils.next(this) }

/** Move forward.If current is last move to first */
fun ViewPager.nextOrFirst() { ViewPagerUtils.nextOrFirst(this) }
