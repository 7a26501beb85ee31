package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Printer

// Tetapkan printer ini sebagai printer struk utama (disimpan ke pengaturan).
suspend fun setReceiptPrinterId(p: Printer) { App.repo.setSetting("receipt_printer_id", p.id.toString()) }
