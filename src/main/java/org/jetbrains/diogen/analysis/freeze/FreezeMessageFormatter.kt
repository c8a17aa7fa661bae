/*
 * Turns a thread dump into a short freeze report. The text is parsed, FreezeAnalyzer produces a
 * diagnosis, and the diagnosis kind picks one message builder. Each builder resolves the EDT and
 * the diagnosis's owner or blocker threads through ThreadInfo.of. It names their key frame through
 * a FreezeAnalyzer selection plus FreezeCallableFormatter, then passes the threads to
 * freezeMessage, whose argument order becomes the order of stack traces in the result. Parse or
 * analysis exceptions are caught and turned into null, and a missing thread or unformattable frame
 * yields null or a shorter message instead.
 */
package org.jetbrains.diogen.analysis.freeze

object FreezeMessageFormatter {
  fun analyzeAndFormat(threadDump: CharSequence, testName: String? = null): FreezeMessageResult? {
    val dump = runCatching { ThreadDumpParser.parse(threadDump) }.getOrNull() ?: return null
    return analyzeAndFormat(dump, testName)
  }

  fun analyzeAndFormat(threadDump: ParsedThreadDump, testName: String? = null): FreezeMessageResult? {
    val analysisResult = runCatching { FreezeAnalyzer.analyzeFreeze(threadDump) }.getOrNull()
      ?: return null
    return format(analysisResult, testName)
  }

  /**
   * testName matters only for IDLE_EDT; every other kind ignores it.
   */
  fun format(analysisResult: FreezeAnalysisResult, testName: String? = null): FreezeMessageResult? {
    val diagnosis = analysisResult.diagnosis ?: return null
    // Every kind needs the EDT, so without it no message is produced, even for kinds whose
    // headline names another thread.
    val edt = ThreadInfo.of(diagnosis.edt) ?: return null

    // This when has no else branch, so as an expression it must cover every Kind; adding a Kind
    // requires a branch here.
    return when (diagnosis.kind) {
      FreezeDiagnosis.Kind.BUSY_EDT -> edt.formattedCallable()?.let { callable ->
        freezeMessage("EDT is busy with $callable", edt)
      }

      // With a null testName an idle EDT is not reported at all and the whole result is null.
      FreezeDiagnosis.Kind.IDLE_EDT -> testName?.let { name ->
        freezeMessage("$name: EDT is not blocked/busy (freeze can be the result of extensive GC)", edt)
      }

      FreezeDiagnosis.Kind.LONG_READ_ACTION -> readActionMessage(diagnosis, edt, what = "Long read action")
      FreezeDiagnosis.Kind.READ_ACTION_BLOCKED_ON_FILE_IO ->
        readActionMessage(diagnosis, edt, what = "Read action blocked on file I/O")

      FreezeDiagnosis.Kind.READ_ACTION_BLOCKED_ON_NETWORK ->
        readActionMessage(diagnosis, edt, what = "Read action blocked on a network call")

      FreezeDiagnosis.Kind.READ_ACTION_BLOCKED_ON_EXTERNAL_PROCESS -> readActionBlockedOnExternalProcessMessage(diagnosis, edt)
      FreezeDiagnosis.Kind.READ_LOCK_OWNER_BLOCKED -> readLockOwnerBlockedMessage(diagnosis, edt, waitsOnRwLock = false)
      FreezeDiagnosis.Kind.READ_LOCK_DEADLOCK -> readLockOwnerBlockedMessage(diagnosis, edt, waitsOnRwLock = true)
      FreezeDiagnosis.Kind.AWT_DEADLOCK -> {
        // A deadlock with no blocker is reported as the Swing document lock case; with a blocker,
        // as the owner blocked by a lock the EDT owns.
        if (diagnosis.blocker == null) swingDocumentDeadlockMessage(diagnosis, edt) else edtLockDeadlockMessage(diagnosis, edt)
      }
      FreezeDiagnosis.Kind.READ_ACTION_FROM_PAINT -> readActionFromPaintMessage(diagnosis, edt)
      FreezeDiagnosis.Kind.EDT_AWAIT_SERVICE_INSTANCE -> awaitServiceInstanceMessage(diagnosis, edt)
      FreezeDiagnosis.Kind.EDT_AWAIT_STATE_SERVICE -> edt.formattedServiceLookupInitiator()?.let { initiator ->
        freezeMessage("EDT is loading a state service in $initiator", edt)
      }

      FreezeDiagnosis.Kind.EDT_RUN_BLOCKING -> edt.formattedCallable()?.let { callable ->
        freezeMessage("EDT is blocked on $callable which called runBlocking", edt)
      }

      FreezeDiagnosis.Kind.EDT_EXTERNAL_PROCESS_CALL -> edt.formattedCulpritInitiator()?.let { initiator ->
        val verb = if (FreezeAnalyzer.isExternalProcessWait(edt.trace)) "waiting for" else "launching"
        freezeMessage("EDT is $verb an external process in $initiator", edt)
      }

      FreezeDiagnosis.Kind.EDT_NETWORK_CALL -> edt.formattedCulpritInitiator()?.let { initiator ->
        freezeMessage("EDT is making a network call in $initiator", edt)
      }

      FreezeDiagnosis.Kind.EDT_FILE_IO_CALL -> edt.formattedCulpritInitiator()?.let { initiator ->
        freezeMessage("EDT is performing file I/O in $initiator", edt)
      }

      FreezeDiagnosis.Kind.GENERAL_LOCK_HOLDER -> generalLockHolderMessage(diagnosis, edt)
    }
  }

  /**
   * Shared by the long, file-I/O and network read action kinds. The read lock owner is the
   * culprit, so its trace comes first and the EDT's second; a missing owner or owner callable
   * gives null.
   */
  private fun readActionMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
    what: String,
  ): FreezeMessageResult? {
    val owner = ThreadInfo.of(diagnosis.owner) ?: return null
    val ownerMethod = owner.formattedCallable() ?: return null
    return freezeMessage("$what in $ownerMethod", owner, edt)
  }

  private fun readActionBlockedOnExternalProcessMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
  ): FreezeMessageResult? {
    val owner = ThreadInfo.of(diagnosis.owner) ?: return null
    val ownerMethod = owner.formattedCallable() ?: return null
    val message = "Read action blocked on an external process in $ownerMethod"
    // The blocker is optional: without a usable blocker the message still names the owner, and
    // only a formatted blocker adds its trace and the explanatory line.
    val blocker = ThreadInfo.of(diagnosis.blocker)
      ?: return freezeMessage(message, owner, edt)
    val blockerMethod = blocker.formattedCallable() ?: return freezeMessage(message, owner, edt)

    return freezeMessage(
      message,
      owner,
      blocker,
      edt,
      additionalMessage = "${owner.name} took RWLock but it's blocked by ${blocker.name} which calls an external process in $blockerMethod",
    )
  }

  /**
   * Here the EDT requested the read action, so its callable is required and its trace leads; the
   * lock owner is optional context.
   */
  private fun readActionFromPaintMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
  ): FreezeMessageResult? {
    val edtMethod = edt.formattedCallable() ?: return null
    val message = "EDT is waiting for a read action requested from paint in $edtMethod"
    val owner = ThreadInfo.of(diagnosis.owner) ?: return freezeMessage(message, edt)
    val ownerMethod = owner.formattedCallable() ?: return freezeMessage(message, edt)

    return freezeMessage(
      message,
      edt,
      owner,
      additionalMessage = "The lock the read action waits for is held by $ownerMethod in ${owner.name}",
    )
  }

  private fun swingDocumentDeadlockMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
  ): FreezeMessageResult? {
    val owner = ThreadInfo.of(diagnosis.owner) ?: return null
    val ownerMethod = owner.formattedCallable() ?: return null

    return freezeMessage(
      "Possible deadlock. Swing document lock is taken by $ownerMethod, but the thread is waiting on RWLock",
      owner,
      edt,
      additionalMessage = "${owner.name} took Swing document lock and waits on RWLock, while EDT waits for the same document lock",
    )
  }

  /**
   * Reached only when diagnosis.blocker is non-null, yet it reports just the owner and EDT traces
   * and names the EDT as owning the lock the owner waits on.
   */
  private fun edtLockDeadlockMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
  ): FreezeMessageResult? {
    val owner = ThreadInfo.of(diagnosis.owner) ?: return null
    val ownerMethod = owner.formattedCallable() ?: return null

    return freezeMessage(
      "Possible deadlock. Read lock is taken by $ownerMethod, but the thread is blocked by a lock owned by EDT which is waiting on RWLock",
      owner,
      edt,
      additionalMessage = "${owner.name} took RWLock and is blocked by a lock owned by EDT, which waits on RWLock",
    )
  }

  /**
   * Unlike the builders with an optional blocker, owner, blocker and both callables are all
   * required here, and any missing one gives null. waitsOnRwLock is true for READ_LOCK_DEADLOCK
   * and false for READ_LOCK_OWNER_BLOCKED. It changes only the wording; traces stay in owner,
   * blocker, EDT order.
   */
  private fun readLockOwnerBlockedMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
    waitsOnRwLock: Boolean,
  ): FreezeMessageResult? {
    val owner = ThreadInfo.of(diagnosis.owner) ?: return null
    val blocker = ThreadInfo.of(diagnosis.blocker) ?: return null
    val ownerMethod = owner.formattedCallable() ?: return null
    val blockerMethod = blocker.formattedCallable() ?: return null

    return if (waitsOnRwLock) {
      freezeMessage(
        "Possible deadlock. Read lock is taken by $ownerMethod, but the thread is blocked by $blockerMethod " +
          "which is waiting on RWLock",
        owner,
        blocker,
        edt,
        additionalMessage = "${owner.name} took RWLock but it's blocked by ${blocker.name} which waits on RWLock",
      )
    } else {
      freezeMessage(
        "Read lock is taken by $ownerMethod, but this thread is blocked by $blockerMethod",
        owner,
        blocker,
        edt,
        additionalMessage = "${owner.name} took RWLock but it's blocked by ${blocker.name}",
      )
    }
  }

  /**
   * Builds the result in three tiers: EDT only; EDT plus the initializer (diagnosis.owner) with an
   * instantiation line; or all three threads with the blocker appended to that line. For example,
   * with an owner but no blocker it yields two traces and "The service is being instantiated in X
   * in T".
   */
  private fun awaitServiceInstanceMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
  ): FreezeMessageResult? {
    val edtMethod = edt.formattedCallable() ?: return null
    val message = "EDT is waiting for a service instance in $edtMethod"
    val initializer = ThreadInfo.of(diagnosis.owner) ?: return freezeMessage(message, edt)
    val initializerMethod = initializer.formattedCallable() ?: return freezeMessage(message, edt)
    val instantiatedIn = "The service is being instantiated in $initializerMethod in ${initializer.name}"
    val blocker = ThreadInfo.of(diagnosis.blocker) ?: return freezeMessage(message, edt, initializer, additionalMessage = instantiatedIn)
    val blockerMethod = blocker.formattedCallable() ?: return freezeMessage(message, edt, initializer, additionalMessage = instantiatedIn)
    return freezeMessage(
      message,
      edt,
      initializer,
      blocker,
      additionalMessage = "$instantiatedIn, which is blocked by $blockerMethod in ${blocker.name}",
    )
  }

  private fun generalLockHolderMessage(
    diagnosis: FreezeDiagnosis,
    edt: ThreadInfo,
  ): FreezeMessageResult? {
    // The holder, the EDT callable and the holder callable are all required, so missing any one
    // gives null rather than a partial message.
    val lockHolder = ThreadInfo.of(diagnosis.owner) ?: return null
    val edtMethod = edt.formattedCallable() ?: return null
    val holderMethod = lockHolder.formattedCallable() ?: return null

    return freezeMessage(
      "EDT is blocked on $edtMethod",
      edt,
      lockHolder,
      additionalMessage = "Possibly locked by $holderMethod in ${lockHolder.name}",
    )
  }

  /**
   * These three helpers differ only in which frame FreezeAnalyzer picks from the trace. A null
   * from format makes the calling branch fall back or return null.
   */
  private fun ThreadInfo.formattedCallable(): String? =
    FreezeCallableFormatter.format(FreezeAnalyzer.selectCallable(trace))

  private fun ThreadInfo.formattedCulpritInitiator(): String? =
    FreezeCallableFormatter.format(FreezeAnalyzer.selectCulpritInitiator(trace))

  private fun ThreadInfo.formattedServiceLookupInitiator(): String? =
    FreezeCallableFormatter.format(FreezeAnalyzer.selectServiceLookupInitiator(trace))

  /**
   * Stack traces are kept in vararg order, so the first thread passed is the one the headline is
   * about. additionalMessage follows the vararg, so callers must pass it by name.
   */
  private fun freezeMessage(
    message: String,
    vararg threads: ThreadInfo,
    additionalMessage: String? = null,
  ): FreezeMessageResult =
    FreezeMessageResult(
      message = message,
      threads = threads.map(ThreadInfo::stackTrace),
      additionalMessage = additionalMessage,
    )
}
