/*
 * Carries out crew actions on a job (start, travel, pause, complete, add and remove members, and
 * ticking tasks) by asking the UI through an IUIInteractionProvider, changing the Job model,
 * saving it and then asking for a sync. Public entry points return at once on a null job or
 * member. They then either act directly or raise a prompt whose callback continues the work, so
 * most changes happen later, inside confirmation callbacks. Completing or removing crew goes
 * through applyCrewChange, which decides whether the change would finish the job and, if so,
 * routes through signature and warning checks first. When the clock-in/clock-out setting is on and
 * the member is the current user, actions are paired with a time-entry clock in or clock out.
 */
package com.ixsatra.app.jobs

import android.content.Context
import com.ixsatra.app.R
import com.ixsatra.app.Actions
import com.ixsatra.app.AnalyticSingleton
import com.ixsatra.app.Exceptions
import com.ixsatra.app.FAApplication
import com.ixsatra.app.FAConstants
import com.ixsatra.app.data.db.stores.FaDataStores
import com.ixsatra.app.data.models.Accomplished
import com.ixsatra.app.data.models.Job
import com.ixsatra.app.data.models.User
import com.ixsatra.app.services.SyncService
import com.ixsatra.app.ui.IUIConfirmationResponse
import com.ixsatra.app.ui.IUIInputResponse
import com.ixsatra.app.ui.IUIInteractionProvider
import com.ixsatra.app.ui.IUISelectedCrewResponse
import com.ixsatra.app.utils.CrashReporting
import com.ixsatra.app.utils.CrewMember
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.FAWorkflowPermissions
import com.ixsatra.app.utils.ModelUtils
import com.ixsatra.app.utils.Settings
import com.ixsatra.app.utils.SyncUtils
import org.greenrobot.eventbus.EventBus

/**
 * A singleton, so the settings, context and stores below are shared by every caller, and
 * clockOutPending is shared state across calls.
 */
object JobActions {
    private val settings: Settings
    private val context: Context
    private val stores: FaDataStores
    /**
     * Read and reset in finishJobCrew: it is cleared on a failed completion and, after a
     * successful save, triggers a clock out before being cleared.
     */
    private var clockOutPending = false

    /**
     * Members that job.canBeRemoved rejects are skipped silently. Any exception returns before the
     * save, so nothing from this call is persisted, even for members already removed from the
     * in-memory job. The save and sync event happen once, after the whole list is done.
     */
    private fun removeCrewMembers(job: Job, crew: List<CrewMember>, uiProvider: IUIInteractionProvider) {
        for (member in crew) {
            val userId = member.userId
            // The member is dropped from the crew and then from every slot, in that order, under
            // one try block.
            if (job.canBeRemoved(userId)) {
                try {
                    job.removeCrewMember(userId)
                    job.removeUserFromAllSlots(userId)
                } catch (e: Exceptions.CrewMemberCantBeRemovedException) {
                    CrashReporting.recordException(e)
                    uiProvider.showMessage(R.array.job_open_elsewhere)
                    return
                } catch (e: Exception) {
                    CrashReporting.recordException(e)
                    return
                }
            }
        }
        stores.jobStore.save(job)
        postSyncEvent()
    }

    /**
     * Runs only after the crew-removal confirmation. The job is reloaded from storage first, so
     * the change is applied to the stored state and not to the instance captured when the prompt
     * opened.
     */
    private fun confirmCrewChange(job: Job, crew: List<CrewMember>, remove: Boolean, uiProvider: IUIInteractionProvider) {
        uiProvider.confirmCrewRemoval(job, crew, object : IUIConfirmationResponse {
            override fun onConfirmed(resultCode: Int) {
                val reloadedJob = ModelUtils.reloadModel(job) as Job
                if (remove) {
                    removeCrewMembers(reloadedJob, crew, uiProvider)
                } else {
                    finishJobCrew(reloadedJob, crew, uiProvider)
                }
            }
        })
    }

    /**
     * Decides whether the selected crew is the last unfinished part of the job. If so, it routes
     * through completion checks; otherwise it removes or finishes the crew directly. A null crew
     * (for example, a cancelled selection) does nothing.
     */
    private fun applyCrewChange(job: Job, crew: List<CrewMember>?, remove: Boolean, uiProvider: IUIInteractionProvider) {
        if (crew == null) {
            return
        }
        // Copied, so the count below works on a snapshot of the active crew taken now.
        val currentCrew: List<CrewMember> = ArrayList<CrewMember>(job.activeCrew)
        val removeIDs: MutableList<String> = ArrayList<String>()
        for (member in crew) {
            removeIDs.add(member.userId)
        }
        var finishedOtherCount = 0
        // Counts the active members outside the selection who are already done or marked no-show.
        // Selected members are skipped so that they are not counted twice.
        for (currentUser in currentCrew) {
            if (removeIDs.indexOf(currentUser.userId) != -1) {
                continue
            }
            if (currentUser.isDone() || currentUser.isNoShow()) {
                finishedOtherCount++
            } else if (currentUser.isScheduled()) {
            }
        }
        // Example: 4 active members, 1 assigned from outside, 2 selected and 1 other already done
        // gives possibleSize 1+2=3 and crewSize 4-1=3. They are equal, so this change would leave
        // no one working and the completion path is taken.
        val externalCrewSize: Int = job.countOtherCrewAssigned()
        val possibleSize: Int = finishedOtherCount + crew.size
        val crewSize: Int = currentCrew.size - externalCrewSize
        if (possibleSize == crewSize) {
            // Removing the last crew asks for job completion first. Finishing goes straight to the
            // completion checks only when the job is assigned to the current user; otherwise those
            // members are simply finished.
            if (remove) {
                uiProvider.requestConfirmation(R.array.confirm_complete_job, object : IUIConfirmationResponse {
                    override fun onConfirmed(resultCode: Int) {
                        confirmJobCompletion(job, crew, remove, uiProvider)
                    }
                })
            } else if (job.isAssignedToCurrentUser()) {
                confirmJobCompletion(job, crew, remove, uiProvider)
            } else {
                finishJobCrew(job, crew, uiProvider)
            }
        } else {
            if (remove) {
                removeCrewMembers(job, crew, uiProvider)
            } else {
                finishJobCrew(job, crew, uiProvider)
            }
        }
    }

    /**
     * Guards completing the whole job. Draft accomplishments block it with a message and no
     * change. Without a signature, the user picks a path: result 0 goes to the crew confirmation,
     * result 1 applies the change directly, and other codes do nothing. With a signature, any
     * response applies the change.
     */
    private fun confirmJobCompletion(job: Job, crew: List<CrewMember>, remove: Boolean, uiProvider: IUIInteractionProvider) {
        val draftAccomplishments: MutableList<Accomplished> = job.activeAccomplished
        if (draftAccomplishments.size > 0) {
            uiProvider.showMessage(R.array.job_has_warnings)
        } else if (!job.hasSignature()) {
            // The prompt text depends on whether other crew are still active on the job.
            uiProvider.requestConfirmation(
                    if (job.hasOtherActiveCrew()) R.array.choose_signer_saved
                    else R.array.choose_signer, object : IUIConfirmationResponse {
                override fun onConfirmed(resultCode: Int) {
                    if (resultCode == 0) {
                        confirmCrewChange(job, crew, remove, uiProvider)
                    } else if (resultCode == 1) {
                        if (remove) {
                            removeCrewMembers(job, crew, uiProvider)
                        } else {
                            finishJobCrew(job, crew, uiProvider)
                        }
                    }
                }
            })
        } else {
            uiProvider.requestConfirmation(R.array.choose_crew_members, object : IUIConfirmationResponse {
                override fun onConfirmed(resultCode: Int) {
                    if (remove) {
                        removeCrewMembers(job, crew, uiProvider)
                    } else {
                        finishJobCrew(job, crew, uiProvider)
                    }
                }
            })
        }
    }

    /**
     * Ends each selected member's work at one shared timestamp. Members in transit have their
     * travel closed at that same time before completion. Members that can neither be completed nor
     * are in transit are skipped. Either exception stops the loop, shows a clock-out failure and
     * returns before the save.
     */
    private fun finishJobCrew(job: Job, crew: List<CrewMember>, uiProvider: IUIInteractionProvider) {
        val now = DateUtils.today()
        var foundCurrentUser = false
        for (member in crew) {
            val userId = member.userId
            if (job.canBeCompleted(userId) || member.isInTransit()) {
                try {
                    if (member.isInTransit()) {
                        job.endTravelAt(userId, now)
                    }
                    job.completeFor(userId, now)
                    // Records whether the current user was among those finished; only then is the
                    // clock-out prompt considered below.
                    if (member.userId == settings.getUserUuidOrMobile()) {
                        foundCurrentUser = true
                    }
                } catch (e: Exceptions.CrewMemberCantEndTravellingException) {
                    JobActions.clockOutPending = false
                    CrashReporting.recordException(e)
                    uiProvider.showMessage(R.array.clock_out_failed)
                    return
                } catch (e: Exceptions.JobCantBeCompletedException) {
                    JobActions.clockOutPending = false
                    CrashReporting.recordException(e)
                    uiProvider.showMessage(R.array.clock_out_failed)
                    return
                }
            }
        }
        // Saved before any time-entry change, so the job state is stored even if the clock-out
        // step follows.
        stores.jobStore.save(job)
        if (JobActions.clockOutPending) {
            stores.timeEntryStore.clockIn("clockout")
            JobActions.clockOutPending = false
        }
        postSyncEvent()
        SyncUtils.startSync(context, true)
        // If we've ended all user actions, and we're clocked in - we need to prompt
        // the user to clock out
        if (foundCurrentUser && settings.isCicoEnabled) {
            val te = stores.timeEntryStore
            val isClockedIn: Boolean = te.isClockedIn()
            if (isClockedIn) {
                val ts = stores.timeSlotStore
                // If there are no more active actions
                if (ts.getStateTwoCount() + ts.getSubstate16Count() == 0) {
                    uiProvider.requestConfirmation(R.array.confirm_self_clocked, object : IUIConfirmationResponse {
                        override fun onConfirmed(resultCode: Int) {
                            if (resultCode == 1) {
                                stores.timeEntryStore.clockIn("clockout")
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Tells SyncService, via the default EventBus, that a job action happened. Callers follow it
     * with SyncUtils.startSync to push the change now.
     */
    private fun postSyncEvent() {
        EventBus.getDefault().post(SyncService.SyncMessage(FAConstants.SYNC_EVENT.JOB_ACTION))
    }

    /**
     * A member who has started work is paused first with the default reason and the current time.
     * A failed pause is only printed, and travel still begins.
     */
    private fun beginTravel(job: Job, member: CrewMember, uiProvider: IUIInteractionProvider) {
        try {
            if (member.isStarted()) {
                val now = DateUtils.today()
                try {
                    job.pauseWithReason(member.userId, context.getString(R.string.pause_reason_default), now)
                } catch (e: Exceptions.JobCantBePausedException) {
                    e.printStackTrace()
                }
            }
            // The save and sync happen only if beginTravel succeeds. A travel failure shows a
            // notice and leaves the pause unsaved.
            job.beginTravel(member.userId)
            stores.jobStore.saveWithFlag(job, true)
            postSyncEvent()
            SyncUtils.startSync(context, true)
        } catch (e: Exceptions.CrewMemberCantStartTravellingException) {
            CrashReporting.recordException(e)
            uiProvider.showNotice(R.string.crew_no_members)
        }
    }

    /**
     * Ends travel at the time chosen by Job.endTravel, unlike finishJobCrew and startJob, which
     * pass one explicit timestamp.
     */
    private fun endTravel(job: Job, member: CrewMember, uiProvider: IUIInteractionProvider) {
        try {
            job.endTravel(member.userId)
            stores.jobStore.saveWithFlag(job, true)
            postSyncEvent()
            SyncUtils.startSync(context, true)
        } catch (e: Exceptions.CrewMemberCantEndTravellingException) {
            CrashReporting.recordException(e)
            uiProvider.showNotice(R.string.crew_cannot_pause)
        }
    }

    /**
     * The reason is the user's text from pauseCrew's input prompt. The job is saved and synced
     * only when the pause succeeds.
     */
    private fun pauseJob(job: Job, member: CrewMember, reason: String, uiProvider: IUIInteractionProvider) {
        val userId = member.userId
        try {
            job.pause(userId, reason)
            stores.jobStore.saveWithFlag(job, true)
            postSyncEvent()
            SyncUtils.startSync(context, true)
        } catch (e: Exceptions.JobCantBePausedException) {
            CrashReporting.recordException(e)
            uiProvider.showNotice(R.string.job_cannot_pause)
        }
    }

    /**
     * The same `now` closes travel and starts the job, so the two events share one timestamp.
     */
    private fun startJob(job: Job, member: CrewMember, uiProvider: IUIInteractionProvider) {
        try {
            val userId = member.userId
            val now = DateUtils.today()
            // Resolve current CrewMember if in Transit
            if (member.isInTransit()) {
                // A failed travel end shows a notice but does not stop the start; only
                // JobCantBeStartedException aborts before the save.
                try {
                    job.endTravelAt(userId, now)
                } catch (e: Exceptions.CrewMemberCantEndTravellingException) {
                    CrashReporting.recordException(e)
                    uiProvider.showNotice(R.string.crew_cannot_pause)
                }
            }
            // Start Job
            job.startJob(userId, now)
            stores.jobStore.saveWithFlag(job, true)
            postSyncEvent()
            SyncUtils.startSync(context, true)
        } catch (e: Exceptions.JobCantBeStartedException) {
            CrashReporting.recordException(e)
            uiProvider.showNotice(R.string.job_cannot_start)
        }
    }

    /**
     * When the member is the current user, the clock setting is on and they are clocked out, the
     * start waits for a prompt. The callback starts the job and clocks in for any result code. In
     * all other cases the job starts at once.
     */
    public fun startCrew(job: Job?, member: CrewMember?, uiProvider: IUIInteractionProvider) {
        if (job == null || member == null) {
            return
        }
        AnalyticSingleton.INSTANCE.logEventWithJob(Actions.JOB_START_CREW, job.getUuid())
        // Assignment Clock
        if (settings.isCicoEnabled) {
            val currentUserID: String? = settings.getUserUuidOrMobile()
            if (currentUserID == member.userId) {
                val isClockedIn: Boolean = stores.timeEntryStore.isClockedIn()
                if (!isClockedIn) {
                    uiProvider.requestConfirmation(R.array.prompt_clock_in_start, object : IUIConfirmationResponse {
                        override fun onConfirmed(resultCode: Int) {
                            JobActions.startJob(job, member, uiProvider)
                            stores.timeEntryStore.clockIn("clockin")
                        }
                    })
                } else {
                    startJob(job, member, uiProvider)
                }
            } else {
                startJob(job, member, uiProvider)
            }
        } else {
            startJob(job, member, uiProvider)
        }
    }

    /**
     * After the lock and completion check, the missing-slot and missing-schedule messages are
     * shown but do not return, so crew selection still opens. Selected users are added as crew and
     * then to slots before one save.
     */
    public fun addCrewMember(job: Job?, uiProvider: IUIInteractionProvider) {
        if (job == null) {
            return
        }
        if (job.isLockedForCurrentUser || job.isCompleted()) {
            uiProvider.showMessage(R.array.crew_add_job_locked_or_completed)
            return
        }
        if (job.hasNoScheduledSlots()) {
            uiProvider.showMessage(R.array.crew_add_no_scheduled_slots)
        }
        val schedTime = job.getScheduledSlotsCurrent()
        if (schedTime == null) {
            uiProvider.showMessage(R.array.crew_no_current_schedule)
        }
        // Only onUsersSelected acts for this ADD operation; onCrewSelected is left empty.
        uiProvider.assignCrew(job, FAConstants.CREW_OPERATION.ADD.toString(), object : IUISelectedCrewResponse {
            override fun onUsersSelected(users: List<User>) {
                users.forEach {
                    job.addCrewMember(it)
                }
                job.addUsersToSlots(users)
                stores.jobStore.save(job)
                postSyncEvent()
                SyncUtils.startSync(context, true)
            }

            override fun onCrewSelected(crew: List<CrewMember>) {}
        })
    }

    /**
     * Mirrors startCrew, except that the clock-in prompt begins travel and clocks in only for
     * result code 0. Any other result leaves both untouched.
     */
    public fun startTravelCrew(job: Job?, member: CrewMember?, uiProvider: IUIInteractionProvider) {
        if (job == null || member == null) {
            return
        }
        AnalyticSingleton.INSTANCE.logEventWithJob(Actions.JOB_START_TRAVEL_CREW, job.getUuid())
        // Assignment Clock
        if (settings.isCicoEnabled) {
            val currentUserID: String? = settings.getUserUuidOrMobile()
            if (currentUserID == member.userId) {
                val isClockedIn: Boolean = stores.timeEntryStore.isClockedIn()
                if (!isClockedIn) {
                    uiProvider.requestConfirmation(R.array.prompt_clock_in_travel, object : IUIConfirmationResponse {
                        override fun onConfirmed(resultCode: Int) {
                            if (resultCode == 0) {
                                beginTravel(job, member, uiProvider)
                                stores.timeEntryStore.clockIn("clockin")
                            }
                        }
                    })
                } else {
                    beginTravel(job, member, uiProvider)
                }
            } else {
                beginTravel(job, member, uiProvider)
            }
        } else {
            beginTravel(job, member, uiProvider)
        }
    }

    /**
     * Returns true only when the task was saved. It returns false for null input, for a locked job
     * unless task control is enabled and the task is assigned to the current user, and for a job
     * that is not paused.
     */
    public fun toggleTaskComplete(job: Job?, task: Accomplished?, done: Boolean, uiInteractionProvider: IUIInteractionProvider): Boolean {
        if (job == null || task == null) {
            return false
        }
        // A local that shadows the object's settings field, read fresh from FAApplication.
        val settings: Settings = FAApplication.getSettings()
        val currentUserID: String? = settings.getUserUuidOrMobile()
        // Current User is Locked
        if (job.isLockedForCurrentUser) {
            if (!FAWorkflowPermissions.isTaskControlEnabled(job)) {
                uiInteractionProvider.showMessage(R.array.sync_pending)
                return false
            } else {
                val taskUserID: String? = task.getAssigneeRef()
                if (taskUserID == null || taskUserID != currentUserID) {
                    uiInteractionProvider.showMessage(R.array.sync_pending)
                    return false
                }
            }
        }
        if (!job.isPaused()) {
            uiInteractionProvider.showMessage(R.array.job_not_paused)
            return false
        }
        // The task is reloaded before setting done, so the change is written over the stored copy
        // rather than the caller's instance.
        val freshTask: Accomplished = ModelUtils.reloadModel(task) as Accomplished
        freshTask.setDone(done)
        ModelUtils.saveModel(freshTask)
        // The analytics event follows the saved value, so undoing a task logs UNDO_COMPLETE_TASK.
        if (freshTask.isDone()) {
            AnalyticSingleton.INSTANCE.logTaskEvent(Actions.COMPLETE_TASK, job.getJobId(), freshTask.task.name)
        } else {
            AnalyticSingleton.INSTANCE.logTaskEvent(Actions.UNDO_COMPLETE_TASK, job.getJobId(), freshTask.task.name)
        }
        return true
    }

    /**
     * Completion of a single member goes through the same last-crew checks as a multi-member
     * removal, with remove set to false.
     */
    public fun completeCrew(job: Job?, member: CrewMember?, uiProvider: IUIInteractionProvider) {
        if (job == null || member == null) {
            return
        }
        AnalyticSingleton.INSTANCE.logEventWithJob(Actions.JOB_COMPLETE_CREW, job.getUuid())
        applyCrewChange(job, listOf(member), false, uiProvider)
    }

    public fun endTravelCrew(job: Job?, member: CrewMember?, uiProvider: IUIInteractionProvider) {
        if (job == null || member == null) {
            return
        }
        AnalyticSingleton.INSTANCE.logEventWithJob(Actions.JOB_END_TRAVEL_CREW, job.getUuid())
        // Assignment Clock
        if (settings.isCicoEnabled) {
            val currentUserID: String? = settings.getUserUuidOrMobile()
            if (currentUserID == member.userId) {
                val isClockedIn: Boolean = stores.timeEntryStore.isClockedIn()
                // The clock-out prompt shows only when this travel is the one open action. Result
                // code 1 clocks out before travel ends. Travel ends for any result code.
                if (isClockedIn && stores.timeSlotStore.hasExactlyOneSubstate16() && !stores.timeSlotStore.hasStateTwo()) {
                    uiProvider.requestConfirmation(R.array.confirm_self_only, object : IUIConfirmationResponse {
                        override fun onConfirmed(resultCode: Int) {
                            if (resultCode == 1) {
                                stores.timeEntryStore.clockIn("clockout")
                            }
                            endTravel(job, member, uiProvider)
                        }
                    })
                } else {
                    endTravel(job, member, uiProvider)
                }
            } else {
                endTravel(job, member, uiProvider)
            }
        } else {
            endTravel(job, member, uiProvider)
        }
    }

    /**
     * Members who can pause are asked for a reason, and the pause happens in the input callback.
     * Otherwise, a job locked for the current user gets the sync-pending message, and any other
     * case gets the cannot-pause notice.
     */
    public fun pauseCrew(job: Job?, member: CrewMember?, uiProvider: IUIInteractionProvider) {
        if (job == null || member == null) {
            return
        }
        AnalyticSingleton.INSTANCE.logEventWithJob(Actions.JOB_PAUSE_CREW, job.getUuid())
        if (member.canPause()) {
            uiProvider.requestInput(R.array.pause_reason, object : IUIInputResponse {
                override fun onInput(input: String) {
                    pauseJob(job, member, input, uiProvider)
                }
            })
        } else if (job.isLockedForCurrentUser) {
            uiProvider.showMessage(R.array.sync_pending)
        } else {
            uiProvider.showNotice(R.string.job_cannot_pause)
        }
    }

    /**
     * Same guards as addCrewMember, including messages that do not return. Only onCrewSelected
     * acts here, and it hands the chosen crew to applyCrewChange with remove set to true.
     */
    public fun removeCrewMember(job: Job?, uiProvider: IUIInteractionProvider) {
        if (job == null) {
            return
        }
        if (job.isLockedForCurrentUser || job.isCompleted()) {
            uiProvider.showMessage(R.array.crew_remove_job_locked_or_completed)
            return
        }
        if (job.hasNoScheduledSlots()) {
            uiProvider.showMessage(R.array.crew_remove_no_scheduled_slots)
        }
        val schedTime = job.getScheduledSlotsCurrent()
        if (schedTime == null) {
            uiProvider.showMessage(R.array.crew_no_current_schedule)
        }
        uiProvider.assignCrew(job, FAConstants.CREW_OPERATION.REMOVE.toString(), object : IUISelectedCrewResponse {
            override fun onUsersSelected(users: List<User>) {}
            override fun onCrewSelected(crew: List<CrewMember>) {
                applyCrewChange(job, crew, true, uiProvider)
            }
        })
    }

    /**
     * Runs on first access to JobActions, so FAApplication's settings and context must be
     * available before any method here is called.
     */
    init {
        this.settings = FAApplication.getSettings()
        this.context = FAApplication.getContext()
        stores = FaDataStores.getInstance()
    }
}
