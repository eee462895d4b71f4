/*
 * Holds the dashboard state and fills in the house data from the current user when it is created
 * and again after each successful database sync. The screen observes uiState. syncDatabase runs
 * the sync on the injected IO dispatcher, and each of its branches clears swipeRefresh. Nothing
 * here sets swipeRefresh to true; that is left to callers of updateSwipeRefresh.
 */
package com.brabefen.luna.main.home.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brabefen.luna.dagger.IODispatcher
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.User
import com.brabefen.luna.repository.HouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory
import javax.inject.Inject

@HiltViewModel
class DashboardViewModel @Inject constructor (
	private val houseRepository: HouseRepository,
	@IODispatcher val dispatcher: CoroutineDispatcher,
	private val application: Application
) : AndroidViewModel(application){

	companion object {
		private val logger = LoggerFactory.getLogger(DashboardViewModel::class.java)
	}

	private val mutableUiState = MutableStateFlow(DashboardUiState())

	var uiState = mutableUiState.asStateFlow()

	init {
		// Houses that report isEmptyHouse are dropped. If none remain, emptyHouse is true and
		// houseIdNameMap keeps its current value.
		val houses = User.currentUser().getHouses().filter { !it.isEmptyHouse() }
		if (houses.isEmpty()) {
			mutableUiState.update {
				it.copy(
					emptyHouse = true
				)
			}
		} else {
			// If a houseID repeats, associateBy keeps the name of the last such house.
			val houseIdNameMap = houses.associateBy({ it.houseID }, { it.name })
			mutableUiState.update {
				it.copy(
					emptyHouse = false,
					houseIdNameMap = houseIdNameMap
				)
			}
		}
	}

	fun syncDatabase() {
		viewModelScope.launch(dispatcher) {
			try {
				// Waits on the sync without blocking, on the IO dispatcher. If it throws, the
				// error is logged and swipeRefresh is reset.
				val isSuccess = DatabaseSyncProxy.performSync(application, DatabaseSyncService.allTables()).await()
				// A false result and a thrown exception both only clear the refresh flag and leave
				// the house data unchanged.
				if (isSuccess) {
					updateSwipeRefresh(false)
					val houses = User.currentUser().getHouses().filter { !it.isEmptyHouse() }
					if (houses.isEmpty()) {
						// The earlier houseIdNameMap is not cleared here.
						mutableUiState.update {
							it.copy(
								emptyHouse = true
							)
						}
					} else {
						val houseIdNameMap = houses.associateBy({ it.houseID }, { it.name })
						mutableUiState.update {
							it.copy(
								emptyHouse = false,
								houseIdNameMap = houseIdNameMap
							)
						}
					}
				} else {
					updateSwipeRefresh(false)
				}
			} catch (e: Exception) {
				logger.error("sync user database error $e")
				updateSwipeRefresh(false)
			}
		}
	}

	fun updateSwipeRefresh(refresh: Boolean) {
		// update retries its copy until it succeeds, so changes from the sync coroutine and the
		// caller's thread do not overwrite each other's fields.
		mutableUiState.update {
			it.copy(
				swipeRefresh = refresh
			)
		}
	}
}
