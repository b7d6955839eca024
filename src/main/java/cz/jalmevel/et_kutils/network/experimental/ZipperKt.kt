/*
 * Thin top-level wrappers: the zip forms forward to Zipper.zip with the receiver as first source,
 * and map and switchMap forward to Transformations.
 */
@file:JvmName("ZipperKt")

package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

fun <A, B> LiveData<A>.zip(b: LiveData<B>): LiveData<Tupple2<A, B>> = Zipper.zip(this, b)
/**
 * Renamed on the JVM because, once compiled, it would have the same static signature as the
 * two-source extension zip above it.
 */
@JvmName("zipOf") fun <A, B> zip(a: LiveData<A>, b: LiveData<B>): LiveData<Tupple2<A, B>> = Zipper.zip(a, b)
fun <A, B, C> LiveData<A>.zip(b: LiveData<B>, c: LiveData<C>): LiveData<Tupple3<A, B, C>> = Zipper.zip(this, b, c)
fun <A, B, C, D> LiveData<A>.zip(b: LiveData<B>, c: LiveData<C>, d: LiveData<D>): LiveData<Tupple4<A, B, C, D>> = Zipper.zip(this, b, c, d)

fun <A, B> LiveData<A>.map(function: (A) -> B): LiveData<B> = Transformations.map(this, function)
fun <A, B> LiveData<A>.switchMap(function: (A) -> LiveData<B>): LiveData<B> = Transformations.switchMap(this, function)
