/*
 * Koin definitions for objects that need the Android application, and each is resolved lazily when
 * first requested. Two statistics repositories share one interface and are told apart only by
 * qualifier. The profile view model is a plain factory, and the statistics view model combines
 * both repositories with a caller-supplied parameter.
 */
package org.solderex.nautica.di

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.components.profile.ProfileViewModel
import org.solderex.nautica.components.quiz.datamodel.LocalStoreStatisticsRepository
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository
import org.solderex.nautica.components.quiz.statistics.StatisticsViewModel
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.network.services.ProfileService

/**
 * Both repository singletons bind the same type, so every lookup must name one of these qualifiers
 * to pick an instance.
 */
val statsRepoQualifier = named("statsRepo")
val examRepoQualifier = named("examRepo")

val androidModule = module {
    single<StoreStatisticsRepository>(statsRepoQualifier) {
        LocalStoreStatisticsRepository(androidApplication())
    }
    // Built exactly like the stats repository, yet Koin keeps it as a distinct singleton instance
    // under its own key.
    single<StoreStatisticsRepository>(examRepoQualifier) {
        LocalStoreStatisticsRepository(androidApplication())
    }
    // A new ProfileViewModel is created on every request. Its get<String>() resolves at that
    // moment and throws if no unqualified String definition is loaded.
    factory {
        ProfileViewModel(
            androidApplication(),
            get<ProfileService>(),
            get<AccountService>(),
            get<String>()
        )
    }
    // Callers must pass InitialAppData as a definition parameter; this binding keeps one instance
    // per owner.
    viewModel { (initialAppData: InitialAppData) ->
        StatisticsViewModel(
            get(statsRepoQualifier), get(examRepoQualifier), get<QuizService>(), initialAppData
        )
    }
}
