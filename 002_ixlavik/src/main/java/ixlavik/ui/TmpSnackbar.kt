package ixlavik.ui

// Temporary: stands in for MainWindows.kt's LocalSnackbarHost until the main-window branch is merged.
val LocalSnackbarHost = androidx.compose.runtime.staticCompositionLocalOf<androidx.compose.material.SnackbarHostState> { error("none") }
