package org.solderex.nautica.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.solderex.nautica.components.profile.ProfileViewModel
import org.solderex.nautica.components.quiz.datamodel.LocalStoreStatisticsRepository
import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository
import org.solderex.nautica.network.services.AccountService

/**
 * Both repository bindings share one type, so these qualifiers are the only way to tell them
 * apart; a lookup by type alone cannot pick either.
 */
val statsRepoQualifier = named("statsRepo")
val examRepoQualifier = named("examRepo")

val androidModule = module {
    single<StoreStatisticsRepository>(statsRepoQualifier) {
        LocalStoreStatisticsRepository(androidApplication())
    }
    single<StoreStatisticsRepository>(examRepoQualifier) {
        LocalStoreStatisticsRepository(androidApplication())
    }
    factory {
        ProfileViewModel(
            androidApplication(),
            get<AccountService>(),
            get<AccountService>(),
            get<String>()
        )
    }
}
