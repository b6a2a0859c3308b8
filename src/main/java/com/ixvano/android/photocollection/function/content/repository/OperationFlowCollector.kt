/*
 * Takes each emitted list of operation items, groups the items by type into upload progress
 * groups, and compares each group with the previous map held in the repository's operationState.
 * When a type starts or finishes, it updates the share-upload status and may launch further
 * repository.upload calls on the given scope. The new map then replaces the stored state.
 */
package com.ixvano.android.photocollection.function.content.repository

import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.OperationItem
import com.ixvano.UploadProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class OperationFlowCollector(
    private val repository: ContentRepository,
    private val scope: CoroutineScope,
) : FlowCollector<List<OperationItem>> {

    override suspend fun emit(value: List<OperationItem>) {
        collectOperations(value)
    }

    private suspend fun collectOperations(value: List<OperationItem>) {
        val old = repository.operationState.value
        // Groups items by type: the first item of a type creates its group, and later items of
        // that type are appended to it.
        val new = mutableMapOf<OperationData.Type, UploadProgress.Group>()
        value.forEach {
            new[it.data.type]?.items?.add(it) ?: kotlin.run { new[it.data.type] = UploadProgress.Group(it) }
        }
        new.forEach { (type, group) ->
            group.started = !(old?.get(type)?.isDone() == false) && !group.isDone()
            group.finished =
                !(old?.get(type)?.isDone() == true || (old?.get(type)?.pendingCount() ?: 0) != 0 || !group.isDone())
            if (group.started) {
                if (type == OperationData.Type.ShareUpload) {
                    repository.shareUploadStatus.value = ContentRepository.ShareUploadStatus.Uploading
                }
                "[${type.name}] started: total[${group.totalCount()}]"
            } else if (group.isDone() && old?.get(type)?.isDone() != true) {
                // Only the emission that finishes the type acts; later ones with the same done group do not.
                "[${type.name}] finished: success[${group.successCount()}], error[${group.failureCount()}] / total[${group.totalCount()}]"
                // If the previous group still had pending items, types other than AutoUpload
                // upload again at once; otherwise they fall through to the delayed branch below.
                if (old?.get(type)?.pendingCount()
                        ?.let { it > 0 } == true && type != OperationData.Type.AutoUpload
                ) {
                    scope.launch(Dispatchers.IO) {
                        repository.upload(type)
                    }
                } else if (group.failureCount() == 0 || type == OperationData.Type.ShareUpload) {
                    if (type == OperationData.Type.ShareUpload) {
                        repository.shareUploadStatus.value = if (group.failureCount() == 0) ContentRepository.ShareUploadStatus.Success else ContentRepository.ShareUploadStatus.Fail
                    }
                    // This branch runs only when the run had no failures or the type is
                    // ShareUpload, and it restarts the upload after one second.
                    scope.launch(Dispatchers.IO) {
                        delay(1000)
                        repository.upload(type)
                    }
                }
            }
        }
        // The whole map is replaced, so types missing from this emission drop out of the state and
        // count as new next time.
        repository.operationState.value = new
    }
}
