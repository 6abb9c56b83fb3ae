// Stand-in for the moko-mvvm ViewModel base class, whose Android artifact the registry does not
// serve. The app uses only the class and its viewModelScope member.
package dev.icerock.moko.mvvm.viewmodel

import kotlinx.coroutines.CoroutineScope
import androidx.lifecycle.viewModelScope as lifecycleScope

abstract class ViewModel : androidx.lifecycle.ViewModel() {
    val viewModelScope: CoroutineScope
        get() = lifecycleScope
}
