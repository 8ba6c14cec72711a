package com.belvetec.ang.ui.consumer

/**
 * Whether the core is currently listening for connections.
 */
private fun isCoreUp(): Boolean =
    KonorDiagnostics.coreListening()
