/*
 * Declares the Koin dependency graph: the platform HTTP client, base URL, network services and
 * repositories are singletons, while view models are factories built anew on each request. Each
 * get() argument is resolved by type when its instance is first created, so every type it needs
 * must be registered in a loaded module.
 */
package org.solderex.nautica.di

import org.koin.dsl.bind
import org.koin.dsl.module
import org.solderex.nautica.ForgotPasswordViewModel
import org.solderex.nautica.components.login.LoginViewModel
import org.solderex.nautica.components.login.TermsAcceptanceViewModel
import org.solderex.nautica.components.quiz.SelectionViewModel
import org.solderex.nautica.components.quiz.datamodel.LocalStoreStatisticsRepository
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.network.getPlatformHttpClient
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.network.services.ProfileService
import org.solderex.nautica.network.services.SettingsService
import org.solderex.nautica.repository.AccountRepository
import org.solderex.nautica.repository.AccountRepositoryImpl
import org.solderex.nautica.settings.SettingsViewModel

val odysseusModule = module {
    single { getPlatformHttpClient() }
    // Registered under the AccountRepository interface, so consumers must ask for that type rather
    // than AccountRepositoryImpl.
    single <AccountRepository>{ AccountRepositoryImpl(get()) }
    single { getBaseUrl() }
    single { ProfileService(get(),get()) }
    single { SettingsService(get(), get()) }
    single { AccountService(get(), get()) }
    // bind makes this one singleton resolvable both as RestQuizService and as QuizService.
    single { RestQuizService(get(), get(), get()) } bind QuizService::class
    single <StoreStatisticsRepository>{ LocalStoreStatisticsRepository(get()) }
    // factory builds a fresh view model per request, so view-model state is not shared between
    // requesters.
    factory { ForgotPasswordViewModel(get()) }
    factory { LoginViewModel(get(), get()) }
    factory { TermsAcceptanceViewModel(get()) }
    factory { SettingsViewModel(get(), get()) }
    factory { SelectionViewModel(get(), get(), get(), get()) }
}
