/*
 * Turns a picked attachment into its file's absolute path, as a function object.
 */
package tech.milevel.vpn

internal object PickedPath : (SupportPages.Picked) -> CharSequence { override fun invoke(it: SupportPages.Picked): CharSequence = it.file.absolutePath }
