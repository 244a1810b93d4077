package bravira.myapplication.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Emits the source's latest value once it has not changed for [duration] ms. Each change restarts
 * the wait, so a burst of changes gives one value.
 */
fun <T> LiveData<T>.debounce(duration: Long, scope: CoroutineScope): LiveData<T> {
    val source = this
    val result = MediatorLiveData<T>()
    var job: Job? = null
    result.addSource(source) {
        job?.cancel()
        job = scope.launch {
            delay(duration)
            result.value = source.value
        }
    }
    return result
}
