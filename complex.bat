@echo off
ant %* release
