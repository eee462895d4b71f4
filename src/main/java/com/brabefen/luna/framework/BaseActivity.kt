package com.brabefen.luna.framework

/** The framework's name for the app's plain activity base; its back handling is [base.LunaBaseActivity]'s. */
abstract class BaseActivity : base.BaseActivity()
